// Stand-in for the app's REST backend: a small in-memory server for every endpoint of
// ImageInfoEndPoint and UserEndPoint, plus the image bytes at api/v1/images/file/{id}
// (stubs/, see README). It starts empty; users come through POST api/v1/users/userInfo and
// images through POST api/v1/images/data2, and every answer is computed from what it holds.
package backend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.ImageData;
import com.meldevo.lekinbufaktnew.rest.models.ImageLikeCount;
import com.meldevo.lekinbufaktnew.rest.models.Settings;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.models.UserProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BackendServer {

    private static final int DEFAULT_PAGE_SIZE = 20;

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<Long, UserInfo> users = new LinkedHashMap<>();
    private final Map<Long, StoredImage> images = new LinkedHashMap<>();
    private final Map<Long, StoredComment> comments = new LinkedHashMap<>();
    private long nextUserId = 1;
    private long nextImageId = 1;
    private long nextCommentId = 1;

    /** An image: its own fields (id, tag, type, moderated, created, timestamp, authorId), bytes, likers, views. */
    private static class StoredImage {
        final Image info = new Image();
        byte[] image;
        byte[] thumbnail;
        final Set<Long> likers = new LinkedHashSet<>();
        long views;
    }

    /** A comment: its own fields (id, imageInfoId, parentId, userId, text, time) and its votes. */
    private static class StoredComment {
        final ImageComment info = new ImageComment();
        final Set<Long> likers = new LinkedHashSet<>();
        final Set<Long> unlikers = new LinkedHashSet<>();
    }

    /** An answer that is not JSON: a bare status (thrown), or raw bytes of a content type. */
    private static class Reply extends RuntimeException {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status) {
            this(status, null, null);
        }

        Reply(int status, byte[] body, String contentType) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The stored full image bytes of image id, or null. */
    public synchronized byte[] imageBytes(long id) {
        StoredImage image = images.get(id);
        return image == null ? null : image.image;
    }

    /** The stored thumbnail bytes of image id, or null. */
    public synchronized byte[] thumbnailBytes(long id) {
        StoredImage image = images.get(id);
        return image == null ? null : image.thumbnail;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] requestBody = readAll(exchange.getRequestBody());
            synchronized (this) {
                Object answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        parseQuery(exchange.getRequestURI().getRawQuery()), requestBody);
                reply = answer instanceof Reply ? (Reply) answer
                        : new Reply(200, mapper.writeValueAsBytes(answer), "application/json; charset=utf-8");
            }
        } catch (Reply error) {
            reply = error;
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null || reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Reply(400);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    /** A numeric query parameter; missing or empty is null, anything else not a number is a bad request. */
    private static Long queryLong(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Reply(400);
        }
    }

    private static long queryLong(Map<String, String> query, String name, long fallback) {
        Long value = queryLong(query, name);
        return value == null ? fallback : value;
    }

    /** A numeric path segment; anything else names nothing here. */
    private static long pathId(String segment) {
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException e) {
            throw new Reply(404);
        }
    }

    private <T> T parse(byte[] body, Class<T> type) {
        try {
            return Objects.requireNonNull(mapper.readValue(body, type));
        } catch (IOException | NullPointerException e) {
            throw new Reply(400);
        }
    }

    // ---- routing ----

    private Object route(String method, String rawPath, Map<String, String> q, byte[] body) {
        String path = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
        if (method.equals("GET") && path.equals("settings.json")) {
            Settings settings = new Settings();
            settings.setPackageName("com.meldevo.lekinbufaktnew");
            return settings;
        }
        List<String> s = new ArrayList<>();
        for (String segment : path.split("/")) {
            s.add(decode(segment.replace("+", "%2B")));
        }
        if (s.size() < 3 || s.size() > 6 || !s.get(0).equals("api") || !s.get(1).equals("v1")) {
            throw new Reply(404);
        }
        List<String> p = s.subList(3, s.size());
        // The call as "METHOD first/{}/{}": the first segment after images/ or users/, then placeholders.
        String call = method + " " + (p.isEmpty() ? "" : p.get(0))
                + (p.size() > 1 ? "/{}" : "") + (p.size() > 2 ? "/{}" : "");
        if (s.get(2).equals("images")) {
            return routeImages(call, p, q, body);
        } else if (s.get(2).equals("users")) {
            return routeUsers(call, p, q, body);
        }
        throw new Reply(404);
    }

    private Object routeImages(String call, List<String> p, Map<String, String> q, byte[] body) {
        long time = queryLong(q, "time", 0);
        long page = queryLong(q, "page", 0);
        long size = queryLong(q, "size", DEFAULT_PAGE_SIZE);
        Long userId = queryLong(q, "userId");
        switch (call) {
            case "POST ":
                return sendImage(parse(body, Image.class));
            case "GET featured":
                return feed(select(i -> i.info.isModerated()), time, page, size);
            case "GET featuredM":
                return feed(select(i -> true), time, page, size);
            case "GET collective":
                return feed(select(i -> i.info.isModerated() && !isStaff(author(i))), time, page, size);
            case "GET collectiveM":
                return feed(select(i -> !isStaff(author(i))), time, page, size);
            case "GET top":
                return top(page, size);
            case "GET userWorks":
                return feed(select(i -> userId != null && i.info.getAuthorId() == userId), time, page, size);
            case "GET favorite":
                return feed(select(i -> i.likers.contains(userId)), time, page, size);
            case "GET search":
                return feed(search(q.get("text")), time, page, size);
            case "GET authorLike/{}":
                return authorLikeCount(pathId(p.get(1)));
            case "GET like/{}":
                return likeCount(image(pathId(p.get(1))), userId, true);
            case "POST like/{}":
                return toggleImageLike(image(pathId(p.get(1))), userId);
            case "GET likedProfiles/{}":
                return profiles(image(pathId(p.get(1))).likers);
            case "GET commentedProfiles/{}":
                long imageId = image(pathId(p.get(1))).info.getId();
                return profiles(commentsOf(imageId).stream().map(c -> c.info.getUserId())
                        .collect(Collectors.toCollection(LinkedHashSet::new)));
            case "POST comment":
                return saveComment(parse(body, ImageComment.class));
            case "GET comment/{}":
                return listComments(image(pathId(p.get(1))).info.getId(), queryLong(q, "commentId"), userId);
            case "PUT comment/{}":
                StoredComment edited = comment(pathId(p.get(1)));
                edited.info.setText(parse(body, ImageComment.class).getText());
                return view(edited, edited.info.getUserId());
            case "POST comment/{}/{}":
                if (!p.get(1).equals("like") && !p.get(1).equals("unlike")) {
                    throw new Reply(404);
                }
                return toggleCommentVote(comment(pathId(p.get(2))), userId, p.get(1).equals("like"));
            case "POST data2":
                return saveImageData(userId, queryLong(q, "authorId"), parse(body, ImageAndData.class));
            case "POST data":
                return saveImageData(userId, null, parse(body, ImageAndData.class));
            case "POST moderate":
                return moderate(userId);
            case "GET file/{}":
                StoredImage file = image(pathId(p.get(1)));
                if (file.image == null) {
                    throw new Reply(404);
                }
                String type = file.info.getType() != null ? file.info.getType() : "application/octet-stream";
                return new Reply(200, file.image, type);
            default:
                if (call.matches("GET [^/]+")) {
                    return view(image(pathId(p.get(0))));
                } else if (call.matches("PUT [^/]+")) {
                    StoredImage image = image(pathId(p.get(0)));
                    edit(image, parse(body, Image.class));
                    return view(image);
                }
                throw new Reply(404);
        }
    }

    private Object routeUsers(String call, List<String> p, Map<String, String> q, byte[] body) {
        switch (call) {
            case "POST userInfo":
                return upsertUser(parse(body, UserInfo.class));
            case "POST device":
                return parse(body, JsonNode.class);
            case "GET autocomplete":
                String text = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.ROOT);
                return users.values().stream().filter(u -> contains(u.getName(), text)).collect(Collectors.toList());
            case "GET top":
            case "GET referrals":
                return Collections.emptyList();
            case "GET referrals/{}":
                return 0;
            case "GET checkName/{}":
                return users.values().stream().anyMatch(u -> p.get(1).equalsIgnoreCase(u.getName()));
            default:
                if (call.matches("GET [^/]+")) {
                    return user(pathId(p.get(0)));
                }
                throw new Reply(404);
        }
    }

    // ---- users ----

    private UserInfo user(long id) {
        UserInfo user = users.get(id);
        if (user == null) {
            throw new Reply(404);
        }
        return user;
    }

    /** A user that a request names in a query or body: missing or unknown is a bad request. */
    private UserInfo knownUser(Long id) {
        UserInfo user = id == null ? null : users.get(id);
        if (user == null) {
            throw new Reply(400);
        }
        return user;
    }

    private static boolean isStaff(UserInfo user) {
        List<Authority> authorities = user == null ? null : user.getAuthorities();
        return authorities != null
                && (authorities.contains(Authority.ADMIN) || authorities.contains(Authority.MODERATOR));
    }

    /** Whether text contains lowerCaseNeedle, ignoring case; null text contains nothing. */
    private static boolean contains(String text, String lowerCaseNeedle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerCaseNeedle);
    }

    private UserInfo upsertUser(UserInfo body) {
        UserInfo user = body.getId() != 0 ? users.get(body.getId()) : null;
        if (user == null && body.getUserId() != null) {
            user = users.values().stream().filter(u -> body.getUserId().equals(u.getUserId())).findFirst().orElse(null);
        }
        if (user == null) {
            user = new UserInfo();
            user.setId(nextUserId++);
            user.setAuthorities(new ArrayList<>(Collections.singletonList(Authority.USER)));
            users.put(user.getId(), user);
        }
        user.setName(body.getName());
        user.setEmail(body.getEmail());
        user.setImageUrl(body.getImageUrl());
        user.setSocialNetwork(body.getSocialNetwork());
        user.setUserId(body.getUserId());
        user.setBanned(user.isBanned() || body.isBanned());
        if (body.getAuthorities() != null) {
            user.setAuthorities(new ArrayList<>(body.getAuthorities()));
        }
        return user;
    }

    private List<UserProfile> profiles(Collection<Long> userIds) {
        List<UserProfile> profiles = new ArrayList<>();
        for (Long id : userIds) {
            UserInfo user = users.get(id);
            if (user != null) {
                UserProfile profile = new UserProfile();
                profile.setId(user.getId());
                profile.setName(user.getName());
                profile.setImageUrl(user.getImageUrl());
                profile.setBanned(user.isBanned());
                profiles.add(profile);
            }
        }
        return profiles;
    }

    // ---- images ----

    private StoredImage image(long id) {
        StoredImage image = images.get(id);
        if (image == null) {
            throw new Reply(404);
        }
        return image;
    }

    private UserInfo author(StoredImage image) {
        return users.get(image.info.getAuthorId());
    }

    /** The Image as answered: stored fields plus the author's current name, avatar and ban. */
    private Image view(StoredImage stored) {
        Image image = new Image();
        image.setId(stored.info.getId());
        image.setTag(stored.info.getTag());
        image.setType(stored.info.getType());
        image.setModerated(stored.info.isModerated());
        image.setCreated(stored.info.getCreated());
        image.setTimestamp(stored.info.getTimestamp());
        image.setAuthorId(stored.info.getAuthorId());
        UserInfo author = author(stored);
        if (author != null) {
            image.setAuthorName(author.getName());
            image.setAuthorProfile(author.getImageUrl());
            image.setAuthorBanned(author.isBanned());
        }
        return image;
    }

    private StoredImage create(Image body, long authorId) {
        long now = System.currentTimeMillis();
        StoredImage stored = new StoredImage();
        stored.info.setId(nextImageId++);
        edit(stored, body);
        stored.info.setTimestamp(body.getTimestamp() > 0 ? body.getTimestamp() : now);
        stored.info.setCreated(body.getCreated() > 0 ? body.getCreated() : now);
        stored.info.setAuthorId(authorId);
        images.put(stored.info.getId(), stored);
        return stored;
    }

    private static void edit(StoredImage stored, Image body) {
        stored.info.setTag(body.getTag());
        stored.info.setType(body.getType());
        stored.info.setModerated(body.isModerated());
    }

    private Image sendImage(Image body) {
        knownUser(body.getAuthorId());
        return view(create(body, body.getAuthorId()));
    }

    /** images/data2 and images/data: an edit when imageInfo.id is a known image, else a new image. */
    private Image saveImageData(Long userId, Long authorId, ImageAndData body) {
        knownUser(userId);
        boolean authorKnown = authorId != null && users.containsKey(authorId);
        Image info = body.getImageInfo();
        if (info == null) {
            throw new Reply(400);
        }
        StoredImage stored = info.getId() != null ? images.get(info.getId()) : null;
        if (stored != null) {
            edit(stored, info);
            if (authorKnown) {
                stored.info.setAuthorId(authorId);
            }
        } else {
            stored = create(info, authorKnown ? authorId : userId);
        }
        ImageData data = body.getImageData();
        if (data != null && data.getImage() != null) {
            stored.image = data.getImage();
        }
        if (data != null && data.getThumbnail() != null) {
            stored.thumbnail = data.getThumbnail();
        }
        return view(stored);
    }

    private boolean moderate(Long userId) {
        if (userId == null || !isStaff(users.get(userId))) {
            return false;
        }
        images.values().forEach(image -> image.info.setModerated(true));
        return true;
    }

    // ---- feeds ----

    private static final Comparator<StoredImage> NEWEST_FIRST = Comparator
            .comparingLong((StoredImage i) -> i.info.getTimestamp()).thenComparingLong(i -> i.info.getId()).reversed();

    private List<StoredImage> select(Predicate<StoredImage> filter) {
        return images.values().stream().filter(filter).collect(Collectors.toList());
    }

    /** Moderated images whose tag or author name contains text, ignoring case; null or empty text: none. */
    private List<StoredImage> search(String text) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }
        String needle = text.toLowerCase(Locale.ROOT);
        return select(i -> i.info.isModerated() && (contains(i.info.getTag(), needle)
                || (author(i) != null && contains(author(i).getName(), needle))));
    }

    /** Newest first, strictly older than time (0 or missing: no bound), then one page. */
    private List<Image> feed(List<StoredImage> found, long time, long page, long size) {
        long bound = time <= 0 ? Long.MAX_VALUE : time;
        List<StoredImage> older = found.stream().filter(i -> i.info.getTimestamp() < bound).sorted(NEWEST_FIRST)
                .collect(Collectors.toList());
        return page(older, page, size);
    }

    private List<Image> page(List<StoredImage> sorted, long page, long size) {
        if (page < 0 || size <= 0) {
            return new ArrayList<>();
        }
        return sorted.stream().skip(page * size).limit(size).map(this::view).collect(Collectors.toList());
    }

    /** Moderated images by like count, most first; ties newest first. */
    private List<Image> top(long page, long size) {
        Comparator<StoredImage> byLikes = Comparator.comparingInt(i -> -i.likers.size());
        List<StoredImage> found = select(i -> i.info.isModerated());
        found.sort(byLikes.thenComparing(NEWEST_FIRST));
        return page(found, page, size);
    }

    // ---- likes ----

    private List<StoredComment> commentsOf(long imageId) {
        return comments.values().stream().filter(c -> c.info.getImageInfoId() == imageId).collect(Collectors.toList());
    }

    private ImageLikeCount likeCount(StoredImage image, Long userId, boolean countView) {
        if (countView) {
            image.views++;
        }
        long id = image.info.getId();
        return new ImageLikeCount(id, image.likers.contains(userId), image.likers.size(),
                commentsOf(id).size(), image.views);
    }

    private ImageLikeCount toggleImageLike(StoredImage image, Long userId) {
        knownUser(userId);
        if (!image.likers.remove(userId)) {
            image.likers.add(userId);
        }
        return likeCount(image, userId, false);
    }

    /** Like, comment and view totals over every image by that author. */
    private ImageLikeCount authorLikeCount(long authorId) {
        user(authorId);
        ImageLikeCount total = new ImageLikeCount(null, false, 0, 0, 0);
        for (StoredImage image : select(i -> i.info.getAuthorId() == authorId)) {
            total.setTotalLike(total.getTotalLike() + image.likers.size());
            total.setTotalComment(total.getTotalComment() + commentsOf(image.info.getId()).size());
            total.setTotalView(total.getTotalView() + image.views);
        }
        return total;
    }

    // ---- comments ----

    private StoredComment comment(long id) {
        StoredComment comment = comments.get(id);
        if (comment == null) {
            throw new Reply(404);
        }
        return comment;
    }

    /** The comment as the asking user (may be null) sees it, with every computed field filled. */
    private ImageComment view(StoredComment stored, Long askingUserId) {
        ImageComment comment = new ImageComment();
        long id = stored.info.getId();
        long userId = stored.info.getUserId();
        comment.setId(id);
        comment.setImageInfoId(stored.info.getImageInfoId());
        comment.setParentId(stored.info.getParentId());
        comment.setUserId(userId);
        comment.setText(stored.info.getText());
        comment.setTime(stored.info.getTime());
        UserInfo user = users.get(userId);
        if (user != null) {
            comment.setUserName(user.getName());
            comment.setUserProfile(user.getImageUrl());
        }
        comment.setLikes(stored.likers.size());
        comment.setUnlikes(stored.unlikers.size());
        comment.setLikeByUser(stored.likers.contains(askingUserId) ? 1 : 0);
        comment.setUnlikeByUser(stored.unlikers.contains(askingUserId) ? 1 : 0);
        comment.setReplies(comments.values().stream().filter(c -> Objects.equals(c.info.getParentId(), id)).count());
        long moderatedImages = images.values().stream()
                .filter(i -> i.info.getAuthorId() == userId && i.info.isModerated()).count();
        comment.setStars((int) Math.min(6, moderatedImages));
        return comment;
    }

    private ImageComment saveComment(ImageComment body) {
        knownUser(body.getUserId());
        if (body.getImageInfoId() == null || !images.containsKey(body.getImageInfoId())) {
            throw new Reply(400);
        }
        StoredComment stored = new StoredComment();
        stored.info.setId(nextCommentId++);
        stored.info.setImageInfoId(body.getImageInfoId());
        stored.info.setParentId(body.getParentId());
        stored.info.setUserId(body.getUserId());
        stored.info.setText(body.getText());
        stored.info.setTime(body.getTime() != null ? body.getTime() : new Date());
        comments.put(stored.info.getId(), stored);
        return view(stored, body.getUserId());
    }

    /** Top-level comments of the image (parentId null), or the replies to parentId; oldest first. */
    private List<ImageComment> listComments(long imageId, Long parentId, Long askingUserId) {
        return commentsOf(imageId).stream()
                .filter(c -> Objects.equals(c.info.getParentId(), parentId))
                .sorted(Comparator.comparing((StoredComment c) -> c.info.getTime()).thenComparing(c -> c.info.getId()))
                .map(c -> view(c, askingUserId))
                .collect(Collectors.toList());
    }

    /** Like (like true) or unlike toggles that user's vote and drops the opposite one. */
    private ImageComment toggleCommentVote(StoredComment stored, Long userId, boolean like) {
        knownUser(userId);
        Set<Long> votes = like ? stored.likers : stored.unlikers;
        Set<Long> opposite = like ? stored.unlikers : stored.likers;
        if (!votes.remove(userId)) {
            votes.add(userId);
            opposite.remove(userId);
        }
        return view(stored, userId);
    }
}
