// Stand-in for the PMX content server: answers the app's API from a data folder (JDK HttpServer only).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: java stubs/server/ContentServer.java &lt;port&gt; &lt;data dir&gt;; tests use {@link #start}.
 * Data: profile.json (profile, categories, lists), editions.json (covers with pages and widgets),
 * promotions.json, accounts.json (users, vouchers), images/ (PNGs), files/ (widget files).
 * Accounts live in memory; links are absolute, built from the request's Host header. The CDN
 * (cdn?url=...&amp;width=...) answers with the image at url, unscaled.
 */
public class ContentServer {

    static final String AUTH_HEADER = "X-Auth-Token";
    static final int COVERS_PER_PAGE = 4;
    static final int DEFAULT_PREVIEW_PAGES = 2;
    static final String WIDGET_TYPE_TEXT = "text";

    private final HttpServer mServer;
    private final File mDataDir;
    private final Map<String, Object> mProfile;
    private final List<Object> mEditions;
    private final List<Object> mPromotions;
    private final Map<String, Object> mAccountsData;
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final String mSecret = UUID.randomUUID().toString();
    private long mNextId = 1000;

    /** State of the last request, read by tests. */
    public volatile String lastMethod;
    public volatile String lastBody;
    public volatile Map<String, String> lastHeaders = new LinkedHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static class Account {
        long mId;
        String mToken;
        String mEmail;
        String mPassword;
        final Set<Long> mOwned = new HashSet<>();
        final List<Map<String, Object>> mSubscriptions = new ArrayList<>();
        final List<String> mPushTokens = new ArrayList<>();
    }

    static class Reply {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Reply(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content server stand-in on http://localhost:" + server.getPort() + "/");
    }

    @SuppressWarnings("unchecked")
    private ContentServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mProfile = (Map<String, Object>) readJson("profile.json");
        mEditions = (List<Object>) readJson("editions.json");
        mPromotions = (List<Object>) readJson("promotions.json");
        mAccountsData = (Map<String, Object>) readJson("accounts.json");
        for (Object u : list(mAccountsData, "users")) {
            Account account = newAccount();
            account.mEmail = str(u, "email");
            account.mPassword = str(u, "password");
        }
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the server; port 0 picks a free port. */
    public static ContentServer start(int port, File dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The push tokens sent with this auth token. */
    public List<String> getPushTokens(String authToken) {
        Account account = mAccounts.get(authToken);
        return account == null ? Collections.<String>emptyList() : account.mPushTokens;
    }

    /* =============================================================== *
     *                            DISPATCH
     * =============================================================== */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(Locale.ROOT), exchange.getRequestHeaders().getFirst(name));
        }
        lastMethod = method;
        lastBody = body;
        lastHeaders = headers;
        requests.add(method + " " + exchange.getRequestURI());

        String base = "http://" + headers.get("host") + "/";
        Account account = headers.get(AUTH_HEADER.toLowerCase(Locale.ROOT)) == null
                ? null : mAccounts.get(headers.get(AUTH_HEADER.toLowerCase(Locale.ROOT)));
        Reply reply;
        try {
            reply = route(method, path.substring(1).split("/"), query, body, base, account);
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        if (reply == null) {
            reply = error(404, "Not found: " + path);
        }
        String eTag = "\"" + hash(reply.mBody).substring(0, 16) + "\"";
        if ("GET".equals(method) && reply.mStatus == 200) {
            exchange.getResponseHeaders().set("ETag", eTag);
            if (eTag.equals(headers.get("if-none-match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length == 0 ? -1 : reply.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.mBody);
        }
    }

    private Reply route(String method, String[] p, Map<String, String> query, String body, String base,
                        Account account) throws IOException {
        boolean get = "GET".equals(method);
        String first = p[0];
        if (get && first.equals("profiles") && p.length == 2 && p[1].equals(str(mProfile, "id")) && !isEmpty(query.get("token"))) {
            return json(200, profile(base));
        } else if (!get && first.equals("profiles") && p.length == 3 && p[1].equals(str(mProfile, "id"))
                && p[2].equals("account") && !isEmpty(query.get("token"))) {
            return account != null ? json(200, user(account, base)) : json(201, user(newAccount(), base));
        } else if (get && first.equals("covers") && p.length == 1) {
            return json(200, coversPage(null, query, base + "covers", base, account));
        } else if (get && first.equals("covers") && p.length == 2) {
            Map<String, Object> edition = edition(Long.parseLong(p[1]));
            return edition == null ? null : json(200, cover(edition, base, account));
        } else if (get && first.equals("categories") && p.length == 3 && p[2].equals("covers")) {
            return json(200, coversPage(Long.parseLong(p[1]), query, base + "categories/" + p[1] + "/covers", base, account));
        } else if (get && first.equals("promotions")) {
            return json(200, promotions(base, account));
        } else if (!get && first.equals("search")) {
            return json(200, search(obj(parse(body)), base, account));
        } else if (first.equals("editions") && p.length >= 3) {
            return editionFiles(p, base, account);
        } else if (get && first.equals("cdn") && query.containsKey("url")) {
            java.net.URI image = java.net.URI.create(query.get("url"));
            return route(method, image.getPath().substring(1).split("/"), parseQuery(image.getRawQuery()), body, base, account);
        } else if (get && first.equals("images") && p.length == 2) {
            return file(new File(mDataDir, "images/" + p[1]));
        } else if (!get && first.equals("users")) {
            return users(p[1], obj(parse(body)), base, account);
        } else if (!get && account == null) {
            return error(401, "Unknown or missing auth token");
        }
        switch (get ? "" : first) {
            case "vouchers":
                return voucher(str(parse(body), "code"), base, account);
            case "restore":
                return receipt(body, true, true, p[1], base, account);
            case "receipts":
                return receipt(body, p[2].equals("purchase"), p[2].equals("subscription"), p[1], base, account);
            case "subscriptions":
                return cancelSubscription(p[1], base, account);
            case "sms":
                Map<String, Object> sms = obj(mAccountsData.get("sms"));
                return json(200, map("phone_number", sms.get("phone_number"), "keyword", sms.get("keyword") + " user-" + account.mId));
            case "ping":
                return json(200, map("status", "ok"));
            case "push_tokens":
                account.mPushTokens.add(str(parse(body), "token"));
                return json(201, map("status", "registered"));
            default:
                return null;
        }
    }

    /* =============================================================== *
     *                        PROFILE AND COVERS
     * =============================================================== */
    private Map<String, Object> profile(String base) {
        Map<String, Object> profile = new LinkedHashMap<>(mProfile);
        Map<String, Object> embedded = new LinkedHashMap<>();
        List<Object> categories = new ArrayList<>();
        for (Object category : list(mProfile, "categories")) {
            Map<String, Object> c = new LinkedHashMap<>(obj(category));
            c.put("_links", map("covers", link(base + "categories/" + c.get("id") + "/covers")));
            categories.add(c);
        }
        embedded.put("categories", categories);
        for (String key : new String[]{"subscription_types", "special_interests", "external_links"}) {
            embedded.put(key, profile.remove(key));
        }
        profile.remove("categories");
        profile.put("cdn", base + "cdn");
        List<Object> promoted = new ArrayList<>();
        for (Object promotion : mPromotions) {
            if (obj(promotion).get("source") != null) {
                promoted.add(cover(edition(num(promotion, "source")), base, null));
            }
        }
        embedded.put("promoted_covers", promoted);
        profile.put("_embedded", embedded);
        profile.put("_links", map(
                "self", link(base + "profiles/" + mProfile.get("id")),
                "icon", link(base + "images/icon.png"),
                "covers", link(base + "covers"),
                "vouchers", link(base + "vouchers"),
                "push_tokens", link(base + "push_tokens"),
                "search", link(base + "search"),
                "promotion", link(base + "promotions")));
        return profile;
    }

    /** One page of covers, newest first, of a category (null: all) within date_from..date_to. */
    private Map<String, Object> coversPage(Long categoryId, Map<String, String> query, String url, String base,
                                           Account account) {
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Object e : mEditions) {
            Map<String, Object> edition = obj(e);
            if ((categoryId == null || categoryId.equals(num(edition, "category_id")))
                    && inDateRange(str(edition, "published_at"), query.get("date_from"), query.get("date_to"))) {
                matching.add(edition);
            }
        }
        matching.sort((a, b) -> str(b, "published_at").compareTo(str(a, "published_at")));
        int pages = Math.max(1, (matching.size() + COVERS_PER_PAGE - 1) / COVERS_PER_PAGE);
        int page = Math.min(Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))), pages);
        List<Object> covers = new ArrayList<>();
        for (Map<String, Object> edition : matching.subList((page - 1) * COVERS_PER_PAGE,
                Math.min(matching.size(), page * COVERS_PER_PAGE))) {
            covers.add(cover(edition, base, account));
        }
        String filter = query.containsKey("date_from") ? "&date_from=" + query.get("date_from") + "&date_to=" + query.get("date_to") : "";
        Map<String, Object> links = map("self", link(url + "?page=" + page + filter));
        if (page < pages) {
            links.put("next", link(url + "?page=" + (page + 1) + filter));
        }
        return map("page", page, "total_pages", pages, "_embedded", map("covers", covers), "_links", links);
    }

    private static boolean inDateRange(String publishedAt, String from, String to) {
        String day = publishedAt.substring(0, 10);
        return (isEmpty(from) || day.compareTo(from) >= 0) && (isEmpty(to) || day.compareTo(to) <= 0);
    }

    /** The cover of an edition: its data without pages, with purchase state and links. */
    private Map<String, Object> cover(Map<String, Object> edition, String base, Account account) {
        Map<String, Object> cover = new LinkedHashMap<>(edition);
        cover.remove("pages");
        cover.remove("preview_pages");
        long id = num(edition, "id");
        cover.put("single_purchase_required", isPaid(edition));
        cover.put("is_purchased", isPaid(edition) && owns(account, edition));
        cover.put("_links", map(
                "self", link(base + "covers/" + id),
                "image", link(base + "images/e" + id + ".png"),
                "edition", link(base + "editions/" + id + "/download")));
        return cover;
    }

    private Map<String, Object> promotions(String base, Account account) {
        List<Object> promotions = new ArrayList<>();
        for (Object promotion : mPromotions) {
            promotions.add(promotion(obj(promotion), base, account));
        }
        return map("promotions", promotions);
    }

    /** Replaces the edition ids in source/open by covers and banner names by URLs. */
    private Map<String, Object> promotion(Map<String, Object> data, String base, Account account) {
        Map<String, Object> promotion = new LinkedHashMap<>(data);
        for (String key : new String[]{"source", "open"}) {
            if (data.get(key) != null) {
                promotion.put(key, cover(edition(num(data, key)), base, account));
            }
        }
        for (String key : new String[]{"banner_phone", "banner_portrait", "banner_landscape"}) {
            if (data.get(key) != null) {
                promotion.put(key, base + "images/" + data.get(key));
            }
        }
        return promotion;
    }

    /** Covers whose text widgets contain the query (case ignored), each with its hits. */
    private Map<String, Object> search(Map<String, Object> request, String base, Account account) {
        String phrase = str(request, "query").toLowerCase(Locale.ROOT);
        long categoryId = request.get("category_id") == null ? 0 : num(request, "category_id");
        List<Object> covers = new ArrayList<>();
        for (Object e : mEditions) {
            Map<String, Object> edition = obj(e);
            if ((categoryId != 0 && categoryId != num(edition, "category_id"))
                    || !inDateRange(str(edition, "published_at"), str(request, "date_from"), str(request, "date_to"))) {
                continue;
            }
            List<Object> hits = new ArrayList<>();
            List<Object> pages = list(edition, "pages");
            for (int index = 0; index < pages.size(); index++) {
                for (Object widget : list(pages.get(index), "widgets")) {
                    String text = str(widget, "content");
                    if (WIDGET_TYPE_TEXT.equals(str(widget, "type")) && text.toLowerCase(Locale.ROOT).contains(phrase)) {
                        hits.add(map("page_position", index + 1, "page_id", pageId(edition, index),
                                "widget_id", num(widget, "id"), "text", text));
                    }
                }
            }
            if (!hits.isEmpty()) {
                Map<String, Object> cover = cover(edition, base, account);
                cover.put("search_results", hits);
                covers.add(cover);
            }
        }
        return map("page", 1, "total_pages", 1, "_embedded", map("covers", covers), "_links", map("self", link(base + "search")));
    }

    /* =============================================================== *
     *                      EDITIONS AND THEIR FILES
     * =============================================================== */
    /**
     * editions/{id}/download gives the edition JSON URL: full for free or owned editions, else the
     * preview. editions/{id}/{key}/... serves edition.json, pages/{n}.png, files/{name}; the key is
     * "preview" (first pages only) or a secret per edition that only the download answer reveals.
     */
    private Reply editionFiles(String[] p, String base, Account account) throws IOException {
        Map<String, Object> edition = edition(Long.parseLong(p[1]));
        if (edition == null) {
            return null;
        }
        long id = num(edition, "id");
        if (p[2].equals("download")) {
            boolean full = !isPaid(edition) || owns(account, edition);
            String key = full ? accessKey(id) : "preview";
            return json(200, map("edition_json_url", base + "editions/" + id + "/" + key + "/edition.json"));
        }
        boolean preview = p[2].equals("preview");
        if (!preview && !p[2].equals(accessKey(id))) {
            return error(403, "Edition locked");
        }
        List<Object> pages = list(edition, "pages");
        int pageCount = preview ? Math.min(pages.size(), previewPages(edition)) : pages.size();
        String prefix = base + "editions/" + id + "/" + p[2] + "/";
        if (p.length == 4 && p[3].equals("edition.json")) {
            List<Object> pageList = new ArrayList<>();
            for (int index = 0; index < pageCount; index++) {
                Map<String, Object> page = new LinkedHashMap<>(obj(pages.get(index)));
                page.put("id", pageId(edition, index));
                page.put("index", index);
                page.put("position", index + 1);
                page.put("image", prefix + "pages/" + (index + 1) + ".png");
                List<Object> widgets = new ArrayList<>();
                for (Object w : list(page, "widgets")) {
                    Map<String, Object> widget = new LinkedHashMap<>(obj(w));
                    if (widget.get("file") != null) {
                        widget.put("file", prefix + "files/" + widget.get("file"));
                    }
                    widgets.add(widget);
                }
                page.put("widgets", widgets);
                pageList.add(page);
            }
            return json(200, map("edition_id", id, "name", edition.get("title"), "preview", preview,
                    "text_mode_enabled", true, "number_of_pages", pageList.size(), "pages", pageList));
        }
        if (p.length == 5 && p[3].equals("pages")) {
            int number = Integer.parseInt(p[4].replace(".png", ""));
            return number >= 1 && number <= pageCount ? file(new File(mDataDir, "images/e" + id + "p" + number + ".png")) : null;
        }
        if (p.length == 5 && p[3].equals("files")) {
            for (int index = 0; index < pageCount; index++) {
                for (Object widget : list(pages.get(index), "widgets")) {
                    if (p[4].equals(str(widget, "file"))) {
                        return file(new File(mDataDir, "files/" + p[4]));
                    }
                }
            }
        }
        return null;
    }

    /** Page ids are the edition id times 100 plus the page position, e.g. 302. */
    private static long pageId(Map<String, Object> edition, int index) {
        return num(edition, "id") * 100 + index + 1;
    }

    private String accessKey(long editionId) {
        return hash((mSecret + ":" + editionId).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
    }

    private static int previewPages(Map<String, Object> edition) {
        return edition.get("preview_pages") == null ? DEFAULT_PREVIEW_PAGES : (int) num(edition, "preview_pages");
    }

    private static boolean isPaid(Map<String, Object> edition) {
        String price = str(edition, "price");
        return !price.isEmpty() && Double.parseDouble(price) > 0;
    }

    /** Owned by purchase or voucher, or covered by an active subscription of its categories (none: all). */
    private boolean owns(Account account, Map<String, Object> edition) {
        if (account == null) {
            return false;
        }
        if (account.mOwned.contains(num(edition, "id"))) {
            return true;
        }
        for (Map<String, Object> subscription : account.mSubscriptions) {
            for (Object type : list(mProfile, "subscription_types")) {
                List<Object> categories = list(type, "category_ids");
                if (!Boolean.TRUE.equals(subscription.get("cancelled"))
                        && obj(type).get("id").equals(subscription.get("subscription_type_id"))
                        && (categories.isEmpty() || categories.contains(edition.get("category_id")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /* =============================================================== *
     *                       ACCOUNTS AND PURCHASES
     * =============================================================== */
    private synchronized long nextId() {
        return mNextId++;
    }

    private Account newAccount() {
        Account account = new Account();
        account.mId = nextId();
        account.mToken = UUID.randomUUID().toString().replace("-", "");
        mAccounts.put(account.mToken, account);
        return account;
    }

    private Map<String, Object> user(Account account, String base) {
        List<Object> subscriptions = new ArrayList<>();
        for (Map<String, Object> s : account.mSubscriptions) {
            Map<String, Object> subscription = new LinkedHashMap<>(s);
            subscription.put("_links", map("cancel", link(base + "subscriptions/" + s.get("id") + "/cancel")));
            subscriptions.add(subscription);
        }
        return map("public_id", "user-" + account.mId, "auth_token", account.mToken, "email", account.mEmail,
                "anonymous", account.mEmail == null, "subscriptions", subscriptions);
    }

    /** users/login: email and password of a user; users/register: new user; users/logout: new anonymous account. */
    private Reply users(String action, Map<String, Object> request, String base, Account current) {
        String email = str(request, "email");
        if (action.equals("logout")) {
            return json(200, user(newAccount(), base));
        }
        Account existing = null;
        for (Account account : mAccounts.values()) {
            if (email.equalsIgnoreCase(String.valueOf(account.mEmail))) {
                existing = account;
            }
        }
        if (action.equals("login")) {
            return existing != null && existing.mPassword.equals(str(request, "password"))
                    ? json(200, user(existing, base)) : error(401, "Wrong e-mail or password");
        }
        if (action.equals("register")) {
            if (existing != null || email.isEmpty() || str(request, "password").isEmpty()) {
                return error(422, existing != null ? "E-mail already registered" : "E-mail and password required");
            }
            Account account = current != null && current.mEmail == null ? current : newAccount();
            account.mEmail = email;
            account.mPassword = str(request, "password");
            return json(201, user(account, base));
        }
        return null;
    }

    /** A known voucher code ({"code": ...}, case ignored) unlocks its edition; the answer is that cover. */
    private Reply voucher(String code, String base, Account account) {
        for (Object voucher : list(mAccountsData, "vouchers")) {
            if (code.equalsIgnoreCase(str(voucher, "code"))) {
                Map<String, Object> edition = edition(num(voucher, "edition_id"));
                account.mOwned.add(num(edition, "id"));
                return json(200, cover(edition, base, account));
            }
        }
        return error(404, "Unknown voucher code");
    }

    /**
     * Receipts (purchase or subscription) and restore (both): every store product id of an edition
     * or subscription type (google_product_id, amazon_sku) named in the body is granted; the answer
     * is the account's user.
     */
    private Reply receipt(String body, boolean editions, boolean subscriptions, String store, String base, Account account) {
        for (Object e : editions ? mEditions : new ArrayList<>()) {
            if (mentions(body, obj(e))) {
                account.mOwned.add(num(e, "id"));
            }
        }
        for (Object type : subscriptions ? list(mProfile, "subscription_types") : new ArrayList<>()) {
            Map<String, Object> product = obj(type);
            if (mentions(body, product)) {
                account.mSubscriptions.add(map("id", nextId(), "subscription_type_id", product.get("id"),
                        "valid_to", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(),
                        "store_type", store.equals("amazon") ? 1L : 0L, "cancelled", false));
            }
        }
        return json(200, user(account, base));
    }

    private static boolean mentions(String body, Map<String, Object> product) {
        for (String key : new String[]{"google_product_id", "amazon_sku"}) {
            if (product.get(key) != null && body.contains("\"" + product.get(key) + "\"")) {
                return true;
            }
        }
        return false;
    }

    private Reply cancelSubscription(String id, String base, Account account) {
        for (Map<String, Object> subscription : account.mSubscriptions) {
            if (String.valueOf(subscription.get("id")).equals(id)) {
                subscription.put("cancelled", true);
                return json(200, user(account, base));
            }
        }
        return null;
    }

    /* =============================================================== *
     *                              HELPERS
     * =============================================================== */
    private Map<String, Object> edition(long id) {
        for (Object edition : mEditions) {
            if (num(edition, "id") == id) {
                return obj(edition);
            }
        }
        return null;
    }

    private Object readJson(String name) throws IOException {
        return parse(new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Reply file(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : Files.probeContentType(file.toPath());
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return json(status, map("code", status, "message", message));
    }

    private static Map<String, Object> link(String href) {
        return map("href", href);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object map, String key) {
        Object value = obj(map).get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static String str(Object map, String key) {
        Object value = obj(map).get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long num(Object map, String key) {
        return ((Number) obj(map).get(key)).longValue();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* =============================================================== *
     *                        MINIMAL JSON CODEC
     * =============================================================== */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        int[] pos = {0};
        return parseValue(text, pos);
    }

    private static Object parseValue(String s, int[] pos) {
        skipSpace(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            while (skipSpace(s, pos) != '}') {
                String key = (String) parseValue(s, pos);
                skipSpace(s, pos);
                pos[0]++;
                map.put(key, parseValue(s, pos));
                if (skipSpace(s, pos) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (skipSpace(s, pos) != ']') {
                list.add(parseValue(s, pos));
                if (skipSpace(s, pos) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                char ch = s.charAt(pos[0]);
                if (ch == '\\') {
                    ch = s.charAt(++pos[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
                        pos[0] += 4;
                    } else {
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                    }
                }
                sb.append(ch);
            }
            pos[0]++;
            return sb.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String token = s.substring(start, pos[0]);
        if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        if (token.equals("null")) {
            return null;
        }
        return token.matches("-?\\d+") ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
    }

    private static char skipSpace(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        return s.charAt(pos[0]);
    }

    static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(entry.getKey())))
                        .append(':').append(toJson(entry.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }
}
