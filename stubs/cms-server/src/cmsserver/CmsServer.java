// Stand-in for the blog CMS's REST API, which can't be had here (see the class comment).

package cmsserver;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.ImagePost;
import com.calmeren.models.ImageSend;
import com.calmeren.models.Post;
import com.calmeren.models.PostImage;
import com.calmeren.models.PostImageSend;
import com.calmeren.models.PostSend;
import com.calmeren.models.Site;
import com.calmeren.models.SiteCategory;
import com.calmeren.models.UserInfo;
import com.calmeren.models.Response.ErrorResponse;
import com.calmeren.models.Response.PostImageResponse;
import com.calmeren.models.Response.PostResponse;
import com.calmeren.models.Response.PostsResponse;
import com.calmeren.models.Response.UploadImageResponse;
import com.calmeren.services.WebService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the blog CMS's REST API, which can't be had here: a small working server on the
 * JDK's HttpServer. It keeps its state in memory, seeded from a JSON data file, answers every
 * call from that state, and refuses /api calls whose signature or expiry does not hold.
 * Run: java cmsserver.CmsServer PORT [DATA_FILE]
 */
public class CmsServer {
	static final Gson gson = new Gson();

	/** A user of the CMS, with the MD5 of the password and the ids of the user's sites. */
	static class User extends UserInfo {
		String passwordMd5;
		List<Integer> siteIds;
	}

	/** The server's whole state; the data file holds its first version. */
	public static class Data {
		List<User> users;
		List<Site> sites;
		Map<Integer, List<SiteCategory>> categories;
		Map<Integer, LinkedHashMap<String, String>> mediaCategories;
		public List<Post> posts;
		public List<PostImage> images;
		Map<Integer, String> files;
	}

	final HttpServer http;
	public final Data data;
	public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	public final Map<Integer, String> publishDates = new HashMap<Integer, String>();
	/** Each call's verb, path and query, in the order they came. */
	public final List<String> requests = new ArrayList<String>();
	/** The key that signs every /api call: the one the app signs with. */
	public String secretKey = App.SecretKey;

	public static void main(String[] args) throws IOException {
		CmsServer server = new CmsServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/cms-server/data.json");
		System.out.println("CMS stand-in at http://localhost:" + server.port());
	}

	public CmsServer(int port, String dataFile) throws IOException {
		data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
		for (Map.Entry<Integer, String> file : data.files.entrySet()) {
			files.put(file.getKey(), Base64.getMimeDecoder().decode(file.getValue()));
		}
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** One answer: a status and its JSON or file body. */
	static class Reply {
		final int status;
		final byte[] body;

		Reply(int status, Object json) {
			this(status, (json instanceof String ? (String) json : gson.toJson(json)).getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	static Reply error(int status, String message) {
		ErrorResponse error = new ErrorResponse();
		error.message = message;
		return new Reply(status, error);
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = answer(exchange);
		} catch (Exception e) {
			reply = error(400, "Bad request: " + e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	Reply answer(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		requests.add(method + " " + exchange.getRequestURI());
		if (path.startsWith("/f/")) {
			byte[] file = files.get(Integer.parseInt(path.substring(3).split("[+/]")[0]));
			return file == null ? error(404, "No such file") : new Reply(200, file);
		}
		if (!path.startsWith("/api/")) {
			return error(404, "Not found");
		}
		String query = exchange.getRequestURI().getRawQuery();
		if (!signed(method, exchange.getRequestHeaders().getFirst("Host"), path, query)) {
			return error(403, "The request's signature or expiry is not valid");
		}
		Map<String, String> params = params(query);
		String[] parts = path.substring("/api/".length()).split("/");
		String body = read(exchange.getRequestBody());
		switch (method + " " + path.substring("/api/".length()).replaceAll("/\\d+", "/N")) {
			case "GET login":
				return login(params.get("username"), params.get("password"));
			case "GET users/N/sites":
				return sites(Integer.parseInt(parts[1]));
			case "GET sites/N/categories":
				return new Reply(200, orEmpty(data.categories.get(Integer.parseInt(parts[1]))));
			case "GET sites/N/mediacategories":
				LinkedHashMap<String, String> media = data.mediaCategories.get(Integer.parseInt(parts[1]));
				return new Reply(200, media == null ? new LinkedHashMap<String, String>() : media);
			case "GET posts":
				return posts(params);
			case "POST posts":
				return createPost(gson.fromJson(body, PostSend.class));
			case "PUT posts":
				return updatePost(gson.fromJson(body, PostSend.class));
			case "GET posts/N":
				return article(Integer.parseInt(parts[1]));
			case "DELETE posts/N":
				return deletePost(Integer.parseInt(parts[1]));
			case "GET posts/N/publish":
				return publish(Integer.parseInt(parts[1]), params.get("date"));
			case "POST files":
				return upload(gson.fromJson(body, ImageSend.class));
			case "POST images":
				return addImage(gson.fromJson(body, ImagePost.class));
			case "POST images/update":
				return updateImage(gson.fromJson(body, ImagePost.class));
			case "GET images/N":
				PostImage image = image(Integer.parseInt(parts[1]));
				return image == null ? error(404, "No such image") : new Reply(200, image);
			default:
				return error(404, "Not found");
		}
	}

	/**
	 * The app signs verb, host without port, path and the query before "&signature=" with
	 * HMAC-SHA1, Base64 and WebService.urlencode; the query's expires (ms) must not be past.
	 */
	boolean signed(String method, String host, String path, String query) throws Exception {
		int at = query == null ? -1 : query.lastIndexOf("&signature=");
		if (at < 0) {
			return false;
		}
		String unsigned = query.substring(0, at);
		String expires = params(unsigned).get("expires");
		if (expires == null || Long.parseLong(expires) < System.currentTimeMillis()) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String text = method + "\n" + host.replaceFirst(":\\d+$", "") + "\n" + path + "\n" + unsigned;
		String expected = WebService.urlencode(Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
		return expected.equals(query.substring(at + "&signature=".length()));
	}

	static Map<String, String> params(String query) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static <T> List<T> orEmpty(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	Reply login(String userName, String passwordMd5) {
		for (User user : data.users) {
			if (user.userName.equals(userName) && user.passwordMd5.equals(passwordMd5)) {
				return new Reply(200, gson.toJson(user, UserInfo.class));
			}
		}
		return error(401, "Wrong user name or password");
	}

	Reply sites(int userId) {
		List<Site> sites = new ArrayList<Site>();
		for (User user : data.users) {
			if (user.id == userId) {
				for (Site site : data.sites) {
					if (user.siteIds.contains(site.id)) {
						sites.add(site);
					}
				}
			}
		}
		return new Reply(200, sites);
	}

	public Post post(int id) {
		for (Post post : data.posts) {
			if (post.id == id) {
				return post;
			}
		}
		return null;
	}

	public PostImage image(int id) {
		for (PostImage image : data.images) {
			if (image.id == id) {
				return image;
			}
		}
		return null;
	}

	/** A copy of a stored post for an answer; only an article carries its images. */
	Post answerPost(Post stored, boolean withImages) {
		Post post = gson.fromJson(gson.toJson(stored), Post.class);
		post.postImages = new ArrayList<PostImage>();
		for (PostImage attached : orEmpty(stored.postImages)) {
			PostImage image = image(attached.id);
			if (image != null) {
				post.postImages.add(image);
			}
		}
		post.imageCount = post.postImages.size();
		if (!withImages) {
			post.postImages = null;
		}
		return post;
	}

	/** A page (1-based) of a site's posts, newest first, optionally from startdate to enddate (MM/dd/yyyy). */
	Reply posts(Map<String, String> params) throws Exception {
		int siteId = Integer.parseInt(params.get("siteid"));
		int pageSize = Integer.parseInt(params.get("pagesize"));
		int page = Integer.parseInt(params.get("page"));
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat created = new SimpleDateFormat("yyyy-MM-dd");
		Date start = params.containsKey("startdate") ? day.parse(params.get("startdate")) : null;
		Date end = params.containsKey("enddate") ? day.parse(params.get("enddate")) : null;
		List<Post> matching = new ArrayList<Post>();
		for (Post post : data.posts) {
			Date on = created.parse(post.createdOn);
			if (post.siteId == siteId && (start == null || !on.before(start)) && (end == null || !on.after(end))) {
				matching.add(post);
			}
		}
		matching.sort((a, b) -> b.createdOn.compareTo(a.createdOn));
		PostsResponse response = new PostsResponse();
		response.iTotalRecords = matching.size();
		for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(matching.size(), page * pageSize); i++) {
			response.posts.add(answerPost(matching.get(i), false));
		}
		return new Reply(200, response);
	}

	Reply article(int id) {
		Post post = post(id);
		return post == null ? error(404, "No such post") : new Reply(200, answerPost(post, true));
	}

	/** Copies what the editor changes; images are attached by id. */
	void apply(Post post, PostSend send) {
		post.title = send.Title;
		post.subtitle = send.Subtitle;
		post.body = send.Body;
		post.categoryId = send.CategoryId;
		post.targetkeyPhrase = send.TargetkeyPhrase;
		post.slug = send.Slug;
		post.promoTeaser = send.PromoTeaser;
		post.promoCmsId = send.PromoCmsId;
		post.postImages = new ArrayList<PostImage>();
		for (PostImageSend image : orEmpty(send.PostImages)) {
			if (image(image.id) != null) {
				post.postImages.add(new PostImage(image.id, image.fileMasterId));
			}
		}
	}

	Reply createPost(PostSend send) {
		Post post = new Post(send.SiteId, send.UserId);
		apply(post, send);
		post.statusId = send.StatusId;
		for (Post other : data.posts) {
			post.id = Math.max(post.id, other.id);
		}
		post.id++;
		post.createdOn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		data.posts.add(post);
		PostResponse response = new PostResponse();
		response.postId = post.id;
		return new Reply(200, response);
	}

	Reply updatePost(PostSend send) {
		Post post = post(send.Id);
		if (post == null) {
			return error(404, "No such post");
		}
		apply(post, send);
		return new Reply(200, "{}");
	}

	Reply deletePost(int id) {
		Post post = post(id);
		if (post == null) {
			return error(404, "No such post");
		}
		data.posts.remove(post);
		return new Reply(200, "{}");
	}

	Reply publish(int id, String date) {
		Post post = post(id);
		if (post == null) {
			return error(404, "No such post");
		}
		post.statusId = 3;
		publishDates.put(id, date);
		return new Reply(200, "{}");
	}

	Reply upload(ImageSend send) throws IOException {
		byte[] bytes = Base64.getMimeDecoder().decode(send.ImageBinary);
		int id = files.size() + 1;
		while (files.containsKey(id)) {
			id++;
		}
		files.put(id, bytes);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		UploadImageResponse response = new UploadImageResponse();
		response.filemasterId = id;
		response.width = image == null ? 0 : image.getWidth();
		response.height = image == null ? 0 : image.getHeight();
		return new Reply(200, response);
	}

	Reply addImage(ImagePost post) {
		if (!files.containsKey(post.FileMasterId)) {
			return error(404, "No such file");
		}
		PostImage image = new PostImage(0, post.FileMasterId);
		for (PostImage other : data.images) {
			image.id = Math.max(image.id, other.id);
		}
		image.id++;
		describe(image, post);
		image.imageType = post.ImageType;
		image.siteId = post.SiteId;
		data.images.add(image);
		PostImageResponse response = new PostImageResponse();
		response.imageId = image.id;
		return new Reply(200, response);
	}

	void describe(PostImage image, ImagePost post) {
		image.title = post.Title;
		image.name = post.Name;
		image.metaTags = post.MetaTags;
		image.category = post.Category;
	}

	Reply updateImage(ImagePost post) {
		PostImage image = image(post.Id);
		if (image == null) {
			return error(404, "No such image");
		}
		describe(image, post);
		return new Reply(200, "{}");
	}
}
