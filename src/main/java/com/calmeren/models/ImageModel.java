/*
 * Holds one image's address and metadata, and builds its full-size and thumbnail URLs from them.
 * The constructors fill different subsets of fields, and each sets isNew to true. url and thumbUrl
 * return baseUrl unchanged when isLocal is true. Otherwise they join baseUrl, fileMasterId and
 * name around a fixed size segment.
 */
package com.calmeren.models;

public class ImageModel {
    public String baseUrl;
    public boolean promo = false;
    public boolean isNew;
    public int id;
    public String name;
    public String meta;
    public String category;
    public int fileMasterId;
    public String imageType;

    public boolean isLocal = false;

    public ImageModel(String _url, int _id, int _fileMasterId, String _name, String _meta, String _category, String _imageType) {
        baseUrl = _url;
        id = _id;
        isNew = true;
        name = _name;
        meta = _meta;
        category = _category;
        fileMasterId = _fileMasterId;
        imageType = _imageType;
        isLocal = false;
    }

    /**
     * Only baseUrl is set here, so for a remote image url() uses fileMasterId 0 and a null name,
     * which string concatenation turns into a path ending in "/null".
     */
    public ImageModel(String _url) {
        baseUrl = _url;
        promo = false;
        isNew = true;
    }

    public ImageModel(String _url, boolean _promo) {
        baseUrl = _url;
        promo = _promo;
        isNew = true;
        isLocal = false;
    }

    public ImageModel(String _url, boolean _promo, String _name, String _meta) {
        baseUrl = _url;
        promo = _promo;
        isNew = true;
        name = _name;
        meta = _meta;
        isLocal = false;
    }

    public ImageModel(String _url, boolean _promo, String _name, String _meta, boolean _isLocal, String cateogryId) {
        baseUrl = _url;
        promo = _promo;
        isNew = true;
        name = _name;
        meta = _meta;
        isLocal = _isLocal;
        category = cateogryId;
    }

    // Resize options are encoded in the path segment after the file master id
    public String url() {
        // Example: baseUrl "base", fileMasterId 7 and name "a.jpg" give
        // "base/f/7+h400+cr0+ar1/a.jpg".
        return isLocal ? baseUrl : (baseUrl + "/f/" + this.fileMasterId + "+h400+cr0+ar1/" + this.name);
    }

    public String thumbUrl() {
        // Same pattern with a small fixed-size segment; the same inputs give
        // "base/f/7+w68+h68+cr1+ar0/a.jpg".
        return isLocal ? baseUrl : (baseUrl + "/f/" + this.fileMasterId + "+w68+h68+cr1+ar0/" + this.name);
    }
}
