/*
 * Backend replacement, part of stubs.backend.Backend: the community (posts, topics and their contents,
 * comments and replies, praise, collect, follows and fans, activities, stories, categories, adverts,
 * daily sign-in, search), questions and answers (interest tags, rewards in love coins, adopt,
 * comments) and the love stewards with their columns.
 */
package stubs.backend;

import com.google.gson.*;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;

import stubs.backend.Backend.Req;

import static stubs.backend.Backend.*;

final class Community {

    private final Backend b;

    private Community(Backend b) { this.b = b; }

    /** Target kinds for comments, praise and collect: comm posts, topic contents, questions, answers. */
    static final String POST = "post", CONTENT = "content", QUEST = "quest", ANSWER = "answer", ACTIVE = "active";

    static void register(Backend b) { new Community(b).routes(); }

    private List<JsonElement> map(List<JsonObject> l, Function<JsonObject, JsonObject> f) { return l.stream().map(f).collect(Collectors.toList()); }

    private static List<String> images(String joined) {
        List<String> l = new ArrayList<>();
        for (String s : joined.split("[|,;]")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    /** A picture sent inline (base64, as an impression's cover is) is stored as an upload; a URL stays as it is. */
    private String stored(String image) {
        return image.contains("://") ? image : b.save(new Upload("cover.jpg", Base64.getMimeDecoder().decode(image.replace(' ', '+'))));
    }

    private static String first(JsonObject o) {
        JsonArray a = o.has("images") ? o.getAsJsonArray("images") : new JsonArray();
        return a.size() > 0 ? a.get(0).getAsString() : "";
    }

    /** A list row: its text without the rich-text markup, and the pictures that the markup holds among its images. */
    private JsonObject row(JsonObject x) {
        String html = s(x, "content");
        if (!html.contains("<")) return x;
        JsonArray pics = x.has("images") ? x.getAsJsonArray("images") : new JsonArray();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']+)").matcher(html);
        while (m.find()) if (!pics.contains(new JsonPrimitive(m.group(1)))) pics.add(m.group(1));
        x.add("images", pics);
        put(x, "is_img", pics.size() > 0 ? "1" : "0");
        put(x, "content", plain(html));
        return x;
    }

    private static String plain(String html) { return html.replaceAll("<[^>]*>", "").trim(); }

    private static String excerpt(String s) { return s.length() > 40 ? s.substring(0, 40) + "…" : s; }

    private int visit(JsonObject o) { int v = num(s(o, "_visits"), 0) + 1; put(o, "_visits", str(v)); return v; }

    private boolean recommended(String kind, JsonObject o) {
        return "1".equals(s(o, "is_recommend")) || b.count("praise", kind + s(o, "id")) + b.count("collect", kind + s(o, "id")) > 0;
    }

    /** Common counters and flags of an item the viewer sees. */
    private JsonObject counters(JsonObject r, String kind, String id, String viewer, int comments) {
        String k = kind + id;
        put(r, "comments_num", str(comments));
        put(r, "praise_num", str(b.count("praise", k)));
        put(r, "collect_num", str(b.count("collect", k)));
        put(r, "is_praise", b.has("praise", k, viewer) ? "1" : "0");
        put(r, "is_collect", b.has("collect", k, viewer) ? "1" : "0");
        put(r, "share_num", "0");
        put(r, "created_time_str", s(r, "time"));
        put(r, "platform_str", "3".equals(s(r, "source")) || "3".equals(s(r, "platform")) ? "来自Android客户端" : "来自恋爱社区");
        put(r, "url", b.base + "page/" + kind + "s/" + id);
        put(r, "share_url", b.base + "page/" + kind + "s/" + id);
        put(r, "share_content", excerpt(plain(s(r, "content"))));
        return r;
    }

    private JsonArray topicsOf(String ids, String viewer, String table) {
        JsonArray a = new JsonArray();
        for (String id : images(ids)) { JsonObject t = b.find(table, id); if (t != null) a.add(topic(t, viewer)); }
        return a;
    }

    /** A comm post (PostInfo / PostInfoBean, type 2 in the mixed feeds) or a topic content (group 1, type 3). */
    JsonObject post(JsonObject p, String viewer) { return item(p, POST, viewer); }

    JsonObject content(JsonObject c, String viewer) { return item(c, CONTENT, viewer); }

    private JsonObject item(JsonObject p, String kind, String viewer) {
        String id = s(p, "id");
        JsonObject r = b.author(pub(p), s(p, "user_id"), viewer);
        counters(r, kind, id, viewer, b.where("comments", c -> (kind + id).equals(s(c, "_on"))).size());
        put(r, "visit_num", s(p, "_visits").isEmpty() ? "0" : s(p, "_visits"));
        put(r, "visit", s(r, "visit_num"));
        for (String k : new String[]{"cover", "image_url", "share_cover"}) put(r, k, first(p));
        put(r, "is_img", r.getAsJsonArray("images").size() > 0 ? "1" : "0");
        JsonObject t = b.find("topics", s(p, "topic_id"));
        if (kind.equals(CONTENT)) put(r, "title", t == null ? "" : s(t, "title"));
        put(r, "topic_title", t == null ? "" : s(t, "title"));
        put(r, "topic_img", t == null ? "" : s(t, "cover"));
        put(r, "topic", topicsOf(s(p, "topic_id"), viewer, "topics"));
        put(r, "is_recommend", recommended(kind, p) ? "1" : "0");
        put(r, "type", kind.equals(POST) ? "2" : "3");
        return r;
    }

    JsonObject topic(JsonObject t, String viewer) {
        String id = s(t, "id");
        List<JsonObject> cs = b.where("contents", c -> id.equals(s(c, "topic_id")));
        JsonObject r = pub(t);
        List<String> pics = new ArrayList<>();
        for (JsonObject c : cs) for (JsonElement e : c.getAsJsonArray("images")) if (pics.size() < 3) pics.add(e.getAsString());
        put(r, "visit", s(t, "_visits").isEmpty() ? "0" : s(t, "_visits"));
        put(r, "join_num", str(cs.stream().map(c -> s(c, "user_id")).distinct().count()));
        put(r, "postNum", str(cs.size()));
        put(r, "commentNum", str(cs.stream().mapToInt(c -> b.where("comments", x -> (CONTENT + s(c, "id")).equals(s(x, "_on"))).size()).sum()));
        put(r, "share_num", "0");
        put(r, "is_follow", b.has("topic", id, viewer) || b.has("tag", id, viewer) ? "1" : "0");
        put(r, "num", str(b.count("topic", id) + b.count("tag", id)));
        put(r, "share_url", b.base + "page/topics/" + id);
        put(r, "share_cover", s(t, "cover"));
        put(r, "share_content", excerpt(s(t, "content")));
        put(r, "pic_list", strings(pics));
        return r;
    }

    /** A comment or reply (Comment), with its replies in s_list. */
    JsonObject comment(JsonObject c, String viewer) {
        JsonObject r = reply(c, "comments", "comment", viewer);
        String on = s(c, "_on");
        JsonObject target = on.startsWith(POST) ? b.find("posts", on.substring(4)) : on.startsWith(CONTENT) ? b.find("contents", on.substring(7)) : null;
        put(r, "postId", on.replaceAll("\\D", ""));
        put(r, "post_id", on.replaceAll("\\D", ""));
        put(r, "is_post", on.startsWith(POST) ? "1" : "0");
        put(r, "title", target == null ? "" : s(target, "title"));
        put(r, "postPic", target == null ? "" : first(target));
        put(r, "is_user", target != null && s(target, "user_id").equals(s(c, "user_id")) ? "1" : "0");
        return r;
    }

    /** A comment of a post/content ("comments") or of an answer ("acomments"), with its replies in s_list. */
    private JsonObject reply(JsonObject c, String table, String kind, String viewer) {
        String id = s(c, "id");
        JsonObject r = b.author(pub(c), s(c, "user_id"), viewer);
        r.remove("gender"); r.remove("is_fans");
        List<JsonObject> replies = b.where(table, x -> id.equals(s(x, "comment_id")));
        put(r, "context", s(c, "content"));
        put(r, "is_praise", b.has("praise", kind + id, viewer) ? "1" : "0");
        put(r, "praise_num", str(b.count("praise", kind + id)));
        put(r, "favouriteCount", str(b.count("praise", kind + id)));
        put(r, "reply_num", str(replies.size()));
        put(r, "commentCount", str(replies.size()));
        put(r, "s_list", arr(map(replies, x -> table.equals("comments") ? comment(x, viewer) : reply(x, table, kind, viewer))));
        return r;
    }

    private JsonObject addComment(Req r, String on, String content, String parentId) {
        JsonObject u = r.user();
        if (content.isEmpty()) throw new Err("评论内容不能为空");
        if ("1".equals(s(u, "is_said"))) throw new Err("您已被禁言");
        JsonObject parent = parentId.isEmpty() ? null : b.find("comments", parentId);
        JsonObject c = b.add("comments", o("_on", on, "user_id", s(u, "id"), "content", content, "comment_id", parent == null ? "" : parentId,
                "tonickname", parent == null ? "" : s(b.find("users", s(parent, "user_id")), "nickname")));
        JsonObject owner = on.startsWith(POST) ? b.find("posts", on.substring(4)) : b.find("contents", on.substring(7));
        if (owner != null && !s(owner, "user_id").equals(s(u, "id"))) b.notify(s(owner, "user_id"), "新评论", s(u, "nickname") + " 评论了你：" + excerpt(content));
        r.msg("评论成功");
        return comment(c, s(u, "id"));
    }

    private List<JsonObject> topLevel(String on, String sort) {
        List<JsonObject> l = b.where("comments", c -> on.equals(s(c, "_on")) && s(c, "comment_id").isEmpty());
        if ("1".equals(sort)) l.sort(Comparator.comparingInt((JsonObject c) -> -b.count("praise", "comment" + s(c, "id"))));
        return l;
    }

    /** Toggles a mark by its "type" parameter (1 on, 0 off; absent toggles). */
    private JsonObject toggle(Req r, String kind, String key) {
        String uid = r.uid();
        boolean v = b.mark(kind, key, uid, r.p.containsKey("type") ? on(r, "type") : null);
        r.msg(v ? ("praise".equals(kind) ? "点赞成功" : "收藏成功") : "已取消");
        return o("status", v ? "1" : "0", "num", str(b.count(kind, key)));
    }

    /** A route that toggles kind on the item of table named by param. */
    private void toggles(String cmd, String kind, String param, String table, String what, String prefix) {
        b.on(cmd, r -> { b.need(table, r.p(param), what); return toggle(r, kind, prefix + r.p(param)); });
    }

    private JsonObject ownedBy(String table, String id, String uid, String what) {
        JsonObject o = b.need(table, id, what);
        if (!s(o, "user_id").equals(uid)) throw new Err("只能删除自己的" + what);
        return o;
    }

    private List<JsonObject> mixedFeed(String viewer) {
        List<JsonObject> l = new ArrayList<>();
        b.t("posts").stream().filter(p -> !"1".equals(s(p, "flag"))).forEach(p -> l.add(post(p, viewer)));
        b.t("contents").forEach(c -> l.add(content(c, viewer)));
        b.t("questions").forEach(q -> l.add(quest(q, viewer)));
        l.forEach(this::row);
        l.sort(Comparator.comparingInt((JsonObject x) -> -num(s(x, "id"), 0)));
        return l;
    }

    private JsonObject active(JsonObject a, String viewer) {
        JsonObject r = pub(a);
        String id = s(a, "id");
        put(r, "is_follow", b.has("collect", ACTIVE + id, viewer) ? "1" : "0");
        put(r, "is_collect", s(r, "is_follow"));
        put(r, "join_num", str(b.count("collect", ACTIVE + id)));
        put(r, "url", b.base + "page/activities/" + id);
        put(r, "share_url", s(r, "url"));
        put(r, "image_url", s(a, "cover"));
        put(r, "type", "4");
        return r;
    }

    private void routes() {
        // ---- editorial lists
        b.on("shequ/ad/", r -> r.page(map(b.where("adverts", a -> !r.has("type") || r.p("type").equals(s(a, "type"))), Backend::pub)));
        b.on("shequ/post/category/", r -> r.page(map(b.t("categories"), Backend::pub)));
        b.on("comm/getClass/", r -> arr(map(b.t("categories"), Backend::pub)));
        b.on("shequ/story/tags/", r -> r.page(map(b.t("storyTags"), Backend::pub)));
        b.on("shequ/story/list/", r -> r.page(map(b.where("stories", x -> (!r.has("tag_id") || r.p("tag_id").equals(s(x, "tag_id")))
                && like(x, r.p("key"), "title", "sub_title") && (!"1".equals(r.p("is_recommend")) || "1".equals(s(x, "is_recommend")))),
                x -> put(pub(x), "url", b.base + "page/stories/" + s(x, "id")))));
        b.on("shequ/search/active/", r -> r.page(map(b.where("activities", a -> like(a, r.p("key"), "title", "intro")), a -> active(a, r.myId()))));
        toggles("shequ/active/is/follow/", "collect", "id", "activities", "活动", ACTIVE);

        // ---- daily sign-in
        b.on("shequ/check/veteran/", r -> o("is_veteran", b.has("veteran", today(), r.uid()) ? "1" : "0", "veteran_num", s(r.user(), "veteran_num")));
        b.on("shequ/veteran/", r -> {
            JsonObject u = r.user();
            if (b.has("veteran", today(), s(u, "id"))) throw new Err("今天已经签到过了");
            b.mark("veteran", today(), s(u, "id"), true);
            put(u, "veteran_num", str(num(s(u, "veteran_num"), 0) + 1));
            put(u, "points", str(num(s(u, "points"), 0) + 5));
            r.msg("签到成功，积分+5");
            return o("veteran_num", s(u, "veteran_num"), "points", s(u, "points"));
        });

        // ---- topics and their contents
        b.on("shequ/hottopic/", r -> {
            List<JsonObject> l = map(b.t("topics"), t -> topic(t, r.myId())).stream().map(e -> (JsonObject) e).collect(Collectors.toList());
            l.sort(Comparator.comparingInt((JsonObject t) -> -num(s(t, "postNum"), 0) - num(s(t, "num"), 0)));
            return r.page(l);
        });
        b.on("shequ/searchtopic/", r -> r.page(map(b.where("topics", t -> like(t, r.p("key"), "title", "content")
                && (!"1".equals(r.p("is_recommend")) || "1".equals(s(t, "is_recommend")))), t -> topic(t, r.myId()))));
        b.on("shequ/topicinfo/", r -> { JsonObject t = b.need("topics", r.p("topic_id"), "话题"); visit(t); return topic(t, r.myId()); });
        b.on("shequ/follow/topic/", r -> {
            String uid = r.uid();
            b.need("topics", r.p("model_id"), "话题");
            boolean v = b.mark("topic", r.p("model_id"), uid, on(r, "is_follow"));
            r.msg(v ? "关注成功" : "已取消关注");
            return o("is_follow", v ? "1" : "0");
        });
        b.on("shequ/topicinfo/list/", r -> r.page(mixedFeed(r.myId()).stream().filter(x -> images(s(x, "topic_id")).contains(r.p("topic_id"))).collect(Collectors.toList())));
        b.on("shequ/search/topic/content/", r -> r.page(map(newest(b.where("contents", c -> like(c, r.p("key"), "content"))), c -> row(content(c, r.myId())))));
        b.on("shequ/create/topic/", r -> {
            JsonObject u = r.user();
            b.need("topics", r.p("topic_id"), "话题");
            if (!r.has("content") && !r.has("imglist")) throw new Err("内容不能为空");
            JsonObject c = r.has("id") ? ownedBy("contents", r.p("id"), s(u, "id"), "内容") : b.add("contents", o("user_id", s(u, "id")));
            put(c, "topic_id", r.p("topic_id")); put(c, "content", r.p("content")); put(c, "address", r.p("address"));
            put(c, "platform", r.p("platform")); put(c, "images", strings(images(r.p("imglist"))));
            r.msg("发布成功");
            return row(content(c, s(u, "id")));
        });
        b.on("shequ/topiccontentinfo/", r -> { JsonObject c = b.need("contents", r.p("content_id"), "内容"); visit(c); return content(c, r.myId()); });
        b.on("shequ/contentreplylist/", r -> r.page(map(topLevel(CONTENT + r.p("content_id"), ""), c -> comment(c, r.myId()))));
        b.on("shequ/reply/content/", r -> { b.need("contents", r.p("content_id"), "内容"); return addComment(r, CONTENT + r.p("content_id"), r.p("reply_content"), r.p("reply_id")); });
        toggles("shequ/praise/contentreply/", "praise", "reply_id", "comments", "评论", "comment");
        toggles("shequ/collectcontent/", "collect", "content_id", "contents", "内容", CONTENT);
        toggles("shequ/praisecontent/", "praise", "content_id", "contents", "内容", CONTENT);
        b.on("shequ/del/content/", r -> {
            JsonObject c = ownedBy("contents", r.p("content_id"), r.uid(), "内容");
            b.t("contents").remove(c);
            b.t("comments").removeIf(x -> (CONTENT + s(c, "id")).equals(s(x, "_on")));
            r.msg("删除成功");
            return o("id", s(c, "id"));
        });

        // ---- comm posts (also impressions: flag 1)
        b.on("post/upload/", r -> {
            r.user();
            if (r.files.isEmpty()) throw new Err("请选择图片");
            JsonArray a = new JsonArray();
            for (String url : b.saveAll(r)) a.add(o("id", b.nextId(), "url", url, "s_url", url, "created_time", today()));
            return o("list", a, "count", str(a.size()));
        });
        b.on("comm/add/", r -> {
            JsonObject u = r.user();
            if (!r.has("title") && !r.has("content") && !r.has("cover")) throw new Err("内容不能为空");
            JsonObject p = b.add("posts", o("user_id", s(u, "id"), "class_id", r.p("class_id"), "topic_id", r.p("topic_id"), "title", r.p("title"),
                    "content", r.p("content"), "images", strings(images(r.p("cover")).stream().map(this::stored).collect(Collectors.toList())), "source", r.p("source"),
                    "flag", r.has("flag") ? r.p("flag") : "0", "latitude", r.p("latitude"), "longitude", r.p("longitude"), "coordinate", r.p("coordinate")));
            JsonObject ls = b.loveStatus(s(u, "loveStatusValue"));
            r.msg("发布成功");
            return o("id", s(p, "id"), "time", s(p, "time"), "loveStatus", s(ls, "name"), "loveStatusColor", s(ls, "color"), "images", p.get("images"));
        });
        b.on("comm/getDetail/", r -> { JsonObject p = b.need("posts", r.p("post_id"), "帖子"); visit(p); return post(p, r.myId()); });
        b.on("comm/hispost/", r -> r.page(map(newest(b.where("posts", p -> r.p("user_id").equals(s(p, "user_id")) && !"1".equals(s(p, "flag")))), p -> row(post(p, r.myId())))));
        b.on("comm/hisComment/", r -> r.page(map(newest(b.where("comments", c -> r.p("user_id").equals(s(c, "user_id")))), c -> comment(c, r.myId()))));
        b.on("comm/new/getPostComments/", r -> r.page(map(topLevel(POST + r.p("post_id"), ""), c -> comment(c, r.myId()))));
        b.on("comm/comment/", r -> { b.need("posts", r.p("id"), "帖子"); return addComment(r, POST + r.p("id"), r.p("content"), r.p("comment_id")); });
        b.on("comm/deleteComment/", r -> {
            JsonObject c = b.need("comments", r.p("comment_id"), "评论");
            String uid = r.me() != null ? r.myId() : r.p("user_id");
            if (!s(c, "user_id").equals(uid)) throw new Err("只能删除自己的评论");
            b.t("comments").removeIf(x -> x == c || s(c, "id").equals(s(x, "comment_id")));
            r.msg("删除成功");
            return o("id", s(c, "id"));
        });
        toggles("comm/praise/", "praise", "comment_id", "comments", "评论", "comment");
        toggles("comm/addCollect/", "collect", "post_id", "posts", "帖子", POST);
        toggles("shequ/post/praise/", "praise", "post_id", "posts", "帖子", POST);
        b.on("comm/deletePost/", r -> {
            String uid = r.me() != null ? r.myId() : r.p("user_id");
            JsonObject p = ownedBy("posts", r.p("post_id"), uid, "1".equals(s(b.find("posts", r.p("post_id")), "flag")) ? "印象" : "帖子");
            b.t("posts").remove(p);
            b.t("comments").removeIf(x -> (POST + s(p, "id")).equals(s(x, "_on")));
            r.msg("删除成功");
            return o("id", s(p, "id"));
        });
        b.on("shequ/search/post/", r -> {
            List<JsonObject> l = newest(b.where("posts", p -> !"1".equals(s(p, "flag")) && like(p, r.p("key"), "title", "content")
                    && (!r.has("class_id") || r.p("class_id").equals(s(p, "class_id"))) && (!"1".equals(r.p("is_recommend")) || recommended(POST, p))));
            if ("1".equals(r.p("type"))) l.sort(Comparator.comparingInt((JsonObject p) -> -b.count("praise", POST + s(p, "id"))));
            return r.page(map(l, p -> row(post(p, r.myId()))));
        });
        b.on("shequ/recommend/board/", r -> r.page(mixedFeed(r.myId())));
        b.on("user/show/list/", r -> { List<JsonElement> l = personal(r.p("type"), r.p("user_id"), r.myId()); l.forEach(x -> row(x.getAsJsonObject())); return r.page(l); });

        // ---- users: search, follow, fans, stewards
        b.on("shequ/search/nickname/", r -> r.page(map(b.where("users", u -> !r.has("key") || like(u, r.p("key"), "nickname")), u -> b.card(u, r.myId()))));
        b.on("fans/add/", r -> {
            String uid = r.uid(), target = b.need("users", r.p("user_id"), "用户").get("id").getAsString();
            if (uid.equals(target)) throw new Err("不能关注自己");
            boolean v = b.mark("follow", target, uid, on(r, "type"));
            if (v) b.notify(target, "新粉丝", s(r.user(), "nickname") + " 关注了你");
            r.msg(v ? "关注成功" : "已取消关注");
            return o("is_follow", v ? "1" : "0", "fans_num", str(b.count("follow", target)));
        });
        b.on("fans/get/", r -> {
            String id = r.has("user_id") ? r.p("user_id") : r.uid();
            List<String> ids = "1".equals(r.p("type")) ? b.marked("follow", id) : new ArrayList<>(b.who("follow", id));
            List<JsonElement> l = new ArrayList<>();
            for (String x : ids) { JsonObject u = b.find("users", x); if (u != null) l.add(b.card(u, r.myId())); }
            return r.page(l);
        });
        b.on("love/steward/index/", r -> {
            List<JsonObject> l = b.where("users", u -> "1".equals(s(u, "_steward")));
            l.sort(Comparator.comparingInt((JsonObject u) -> -b.count("follow", s(u, "id"))));
            return r.page(map(l, u -> b.card(u, r.myId())));
        });
        b.on("love/steward/list/", r -> r.page(map(b.where("users", u -> "1".equals(s(u, "_steward"))), u -> b.card(u, r.myId()))));
        b.on("love/steward/user/info/", r -> {
            JsonObject u = b.need("users", r.p("user_id"), "管家");
            JsonObject j = b.userJson(u, r.myId(), false, "");
            j.remove("token");
            for (java.util.Map.Entry<String, JsonElement> e : b.card(u, r.myId()).entrySet()) if (!j.has(e.getKey())) j.add(e.getKey(), e.getValue());
            return j;
        });
        b.on("love/steward/quest/list/", r -> {
            String id = r.p("user_id");
            List<JsonObject> l = newest(b.where("questions", q -> id.equals(s(q, "asked_user_id")) && ("1".equals(r.p("type")) == s(q, "_answer").isEmpty())));
            return r.page(map(l, q -> mgrQuestion(q, r.myId())));
        });
        b.on("love/steward/edit/sign/", r -> {
            JsonObject u = r.user();
            if (r.has("user_id") && !r.p("user_id").equals(s(u, "id"))) throw new Err("只能修改自己的简介");
            put(u, "sign", r.p("sign"));
            put(u, "des", r.p("sign"));
            r.msg("修改成功");
            return o("sign", r.p("sign"));
        });
        b.on("love/steward/add/", r -> {
            JsonObject u = r.user();
            if ("1".equals(s(u, "application_status"))) throw new Err("您已提交过申请，请耐心等待审核");
            for (String k : new String[]{"age", "sex", "profession", "contact_way"}) r.need(k, "请完整填写申请信息");
            JsonObject a = b.add("applications", pub(o("user_id", s(u, "id"))));
            for (String k : new String[]{"nickname", "age", "sex", "profession", "contact_way", "opinion1", "opinion2", "opinion3"}) put(a, k, r.p(k));
            put(u, "application_status", "1");
            b.notify(s(u, "id"), "专栏申请", "您的恋爱管家专栏申请已提交，我们会尽快审核");
            r.msg("申请已提交");
            return o("id", s(a, "id"), "application_status", "1");
        });

        questions();
    }

    /** user/show/list/: 1 answers, 2 questions, 3 collected activities, 4 posts, 5/7 dynamics, 6 topic contents. */
    private List<JsonElement> personal(String type, String uid, String viewer) {
        switch (type) {
            case "1": return map(newest(b.where("answers", a -> uid.equals(s(a, "user_id")))), a -> answer(a, viewer));
            case "2": return map(newest(b.where("questions", q -> uid.equals(s(q, "user_id")))), q -> quest(q, viewer));
            case "3": return b.marked("collect", uid).stream().filter(k -> k.startsWith(ACTIVE)).map(k -> b.find("activities", k.substring(6)))
                    .filter(a -> a != null).map(a -> (JsonElement) active(a, viewer)).collect(Collectors.toList());
            case "4": return map(newest(b.where("posts", p -> uid.equals(s(p, "user_id")) && !"1".equals(s(p, "flag")))), p -> post(p, viewer));
            case "6": return map(newest(b.where("contents", c -> uid.equals(s(c, "user_id")))), c -> content(c, viewer));
            default:
                List<JsonElement> l = new ArrayList<>();
                for (JsonObject x : mixedFeed(viewer)) {
                    if (!uid.equals(s(x, "user_id")) || "2".equals(s(x, "type"))) continue;
                    x.remove("flag");
                    put(x, "type", "3".equals(s(x, "type")) ? "1" : "2");
                    l.add(x);
                }
                for (JsonObject a : newest(b.where("answers", a -> uid.equals(s(a, "user_id"))))) { JsonObject j = answer(a, viewer); put(j, "type", "3"); l.add(j); }
                return l;
        }
    }

    // ================================================================ questions and answers

    private String realName(JsonObject x, JsonObject out) {
        if ("0".equals(s(x, "_real"))) { put(out, "nickname", "匿名用户"); put(out, "avatar", ""); }
        return s(out, "nickname");
    }

    JsonObject quest(JsonObject q, String viewer) {
        String id = s(q, "id");
        List<JsonObject> answers = b.where("answers", a -> id.equals(s(a, "quest_id")));
        JsonObject r = b.author(pub(q), s(q, "user_id"), viewer);
        realName(q, r);
        counters(r, QUEST, id, viewer, answers.size());
        put(r, "ans_num", str(answers.size()));
        put(r, "visit_num", s(q, "_visits").isEmpty() ? "0" : s(q, "_visits"));
        put(r, "visit", s(r, "visit_num"));
        put(r, "is_user", s(q, "_real"));
        put(r, "quest_id", id);
        put(r, "quest_user_id", s(q, "user_id"));
        JsonArray tags = topicsOf(s(q, "topic_id"), viewer, "tags");
        put(r, "topic", tags);
        put(r, "topic_title", tags.size() > 0 ? s(tags.get(0).getAsJsonObject(), "title") : "");
        put(r, "topic_img", tags.size() > 0 ? s(tags.get(0).getAsJsonObject(), "cover") : "");
        put(r, "image_url", first(q));
        put(r, "cover", first(q));
        put(r, "is_img", "0");
        put(r, "is_best", "1".equals(s(q, "_closed")) ? "1" : "0");
        put(r, "has_best", answers.stream().anyMatch(a -> "1".equals(s(a, "is_best"))) ? "1" : "0");
        JsonObject mine = answers.stream().filter(a -> s(a, "user_id").equals(viewer)).findFirst().orElse(null);
        put(r, "is_answer", mine == null ? "0" : "1");
        put(r, "answer_id", mine == null ? "" : s(mine, "id"));
        JsonObject mgr = b.find("users", s(q, "asked_user_id"));
        put(r, "is_mgr", mgr == null ? "0" : "1");
        put(r, "mgr_user_id", mgr == null ? "" : s(mgr, "id"));
        put(r, "mgr_name", mgr == null ? "" : s(mgr, "nickname"));
        put(r, "is_recommend", recommended(QUEST, q) ? "1" : "0");
        put(r, "index_recommend", s(r, "is_recommend"));
        put(r, "level", s(r, "talent_level_name"));
        put(r, "type", "1");
        put(r, "flag", "1");
        return r;
    }

    /** An answer: a Comment in lists, a PostInfoBean in its detail. */
    JsonObject answer(JsonObject a, String viewer) {
        String id = s(a, "id");
        JsonObject q = b.find("questions", s(a, "quest_id"));
        List<JsonObject> cs = b.where("acomments", c -> id.equals(s(c, "answer_id")) && s(c, "comment_id").isEmpty());
        JsonObject r = b.author(pub(a), s(a, "user_id"), viewer);
        realName(a, r);
        counters(r, ANSWER, id, viewer, b.where("acomments", c -> id.equals(s(c, "answer_id"))).size());
        put(r, "visit", s(a, "_visits").isEmpty() ? "0" : s(a, "_visits"));
        put(r, "title", q == null ? "" : s(q, "title"));
        put(r, "postId", s(a, "quest_id"));
        put(r, "quest_user_id", q == null ? "" : s(q, "user_id"));
        put(r, "is_user", "0".equals(s(a, "_real")) ? "0" : "1");
        put(r, "reply_num", str(cs.size()));
        put(r, "commentCount", str(cs.size()));
        put(r, "favouriteCount", s(r, "praise_num"));
        put(r, "s_list", arr(map(cs.stream().limit(3).collect(Collectors.toList()), c -> acomment(c, viewer))));
        put(r, "close_status", q != null && "1".equals(s(q, "_closed")) ? "1" : "0");
        put(r, "has_best", q != null && b.where("answers", x -> s(q, "id").equals(s(x, "quest_id")) && "1".equals(s(x, "is_best"))).size() > 0 ? "1" : "0");
        put(r, "rew_num", q == null ? "0" : s(q, "rew_num"));
        put(r, "is_mgr", q != null && s(q, "asked_user_id").equals(s(a, "user_id")) ? "1" : "0");
        JsonArray at = new JsonArray();
        for (String u : images(s(a, "at_userid"))) { JsonObject x = b.find("users", u); if (x != null) at.add(b.card(x, viewer)); }
        put(r, "at_who", at);
        put(r, "topic", q == null ? new JsonArray() : topicsOf(s(q, "topic_id"), viewer, "tags"));
        put(r, "type", "3");
        return r;
    }

    JsonObject acomment(JsonObject c, String viewer) { return reply(c, "acomments", "acomment", viewer); }

    JsonObject mgrQuestion(JsonObject q, String viewer) {
        JsonObject r = quest(q, viewer);
        JsonObject a = b.find("answers", s(q, "_answer"));
        put(r, "quest_time", s(q, "time"));
        put(r, "answer_content", a == null ? "" : s(a, "content"));
        put(r, "answer_time", a == null ? "" : s(a, "time"));
        put(r, "answer_id", a == null ? "" : s(a, "id"));
        put(r, "praise_num", a == null ? "0" : str(b.count("praise", ANSWER + s(a, "id"))));
        put(r, "is_praise", a != null && b.has("praise", ANSWER + s(a, "id"), viewer) ? "1" : "0");
        put(r, "status", a == null ? "0" : "1");
        return r;
    }

    private JsonObject tagsFor(String uid) {
        List<JsonObject> defaults = b.where("tags", t -> "0".equals(s(t, "is_default")));
        List<JsonObject> fin = b.where("tags", t -> defaults.contains(t) || b.has("tag", s(t, "id"), uid));
        return o("followed", arr(map(fin, t -> topic(t, uid))), "default_followed", arr(map(defaults, t -> topic(t, uid))),
                "recommend", arr(map(b.where("tags", t -> !fin.contains(t)), t -> topic(t, uid))));
    }

    private void questions() {
        b.on("shequ/interest/topic/", r -> r.page(map(b.t("tags"), t -> topic(t, r.myId()))));
        b.on("shequ/create/interest/topic/", r -> {
            String uid = r.uid();
            for (String id : images(r.p("ids"))) if (b.find("tags", id) != null) b.mark("tag", id, uid, true);
            return o("ids", r.p("ids"));
        });
        b.on("quest/interest/tags/", r -> tagsFor(r.myId()));
        b.on("quest/topic/search/", r -> r.page(map(b.where("tags", t -> like(t, r.p("keyword"), "title", "content")), t -> topic(t, r.myId()))));
        b.on("quest/create/interest/tags/", r -> { b.need("tags", r.p("id"), "标签"); b.mark("tag", r.p("id"), r.uid(), true); r.msg("添加成功"); return tagsFor(r.uid()); });
        b.on("quest/del/interest/tags/", r -> { b.need("tags", r.p("id"), "标签"); b.mark("tag", r.p("id"), r.uid(), false); r.msg("已移除"); return tagsFor(r.uid()); });
        b.on("quest/reward/", r -> o("moneyNum", s(r.user(), "love_coin"), "rewardList", b.seed.get("rewards")));
        b.on("quest/topic/list/", r -> {
            JsonObject q = b.find("questions", r.p("id"));
            return r.page(map(q == null ? b.t("tags") : b.where("tags", t -> images(s(q, "topic_id")).contains(s(t, "id"))), t -> topic(t, r.myId())));
        });
        b.on("quest/emot/quest/search/", r -> {
            List<JsonObject> l = newest(b.where("questions", q -> like(q, r.p("keyword"), "title", "content")
                    && (!r.has("id") || images(s(q, "topic_id")).contains(r.p("id"))) && (!"1".equals(r.p("is_recommend")) || recommended(QUEST, q))));
            return r.page(map(l, q -> row(quest(q, r.myId()))));
        });
        b.on("shequ/searchQuest/", r -> r.page(map(newest(b.where("questions", q -> like(q, r.p("search"), "title"))), q -> row(quest(q, r.myId())))));
        b.on("quest/detail/content/", r -> { JsonObject q = b.need("questions", r.p("id"), "问题"); visit(q); return quest(q, r.myId()); });
        toggles("quest/detail/is/follow/", "collect", "id", "questions", "问题", QUEST);
        toggles("quest/detail/is/praise/", "praise", "id", "questions", "问题", QUEST);
        b.on("quest/detail/answer/list/new/", r -> {
            List<JsonObject> l = b.where("answers", a -> r.p("id").equals(s(a, "quest_id")));
            boolean hot = "1".equals(r.p("sort_type"));
            l.sort(Comparator.comparingInt((JsonObject a) -> -num(s(a, "is_best"), 0))
                    .thenComparingInt(a -> hot ? -b.count("praise", ANSWER + s(a, "id")) : 0).thenComparingInt(a -> -num(s(a, "id"), 0)));
            return r.page(map(l, a -> answer(a, r.myId())));
        });
        toggles("quest/answer/is/praise/", "praise", "id", "answers", "回答", ANSWER);
        toggles("quest/answer/is/follow/", "collect", "id", "answers", "回答", ANSWER);
        b.on("quest/answer/comment/is/praise/", r -> {
            String id = r.has("comment_id") ? r.p("comment_id") : r.p("id");
            b.need("acomments", id, "评论");
            return toggle(r, "praise", "acomment" + id);
        });
        b.on("quest/answer/detail/", r -> { JsonObject a = b.need("answers", r.p("id"), "回答"); visit(a); return answer(a, r.myId()); });
        b.on("quest/answer/detail/comment/", r -> {
            List<JsonObject> l = newest(b.where("acomments", c -> r.p("id").equals(s(c, "answer_id")) && s(c, "comment_id").isEmpty()));
            if ("1".equals(r.p("sort_type"))) l.sort(Comparator.comparingInt((JsonObject c) -> -b.count("praise", "acomment" + s(c, "id"))));
            return r.page(map(l, c -> acomment(c, r.myId())));
        });
        b.on("quest/answer/comment/rely/", r -> {
            JsonObject u = r.user();
            JsonObject a = b.need("answers", r.p("id"), "回答");
            if (!r.has("content")) throw new Err("评论内容不能为空");
            JsonObject parent = r.has("comment_id") ? b.need("acomments", r.p("comment_id"), "评论") : null;
            JsonObject to = b.find("users", r.has("reply_user_id") ? r.p("reply_user_id") : parent == null ? "" : s(parent, "user_id"));
            JsonObject c = b.add("acomments", o("answer_id", s(a, "id"), "user_id", s(u, "id"), "content", r.p("content"),
                    "comment_id", parent == null ? "" : s(parent, "id"), "_reply_user_id", to == null ? "" : s(to, "id"), "tonickname", to == null ? "" : s(to, "nickname")));
            if (!s(a, "user_id").equals(s(u, "id"))) b.notify(s(a, "user_id"), "新评论", s(u, "nickname") + " 评论了你的回答");
            r.msg("评论成功");
            return acomment(c, s(u, "id"));
        });
        b.on("quest/answer/comment/del/", r -> {
            JsonObject c = b.need("acomments", r.p("comment_id"), "评论");
            JsonObject a = b.find("answers", s(c, "answer_id"));
            String uid = r.uid();
            if (!uid.equals(s(c, "user_id")) && (a == null || !uid.equals(s(a, "user_id")))) throw new Err("只能删除自己的评论");
            JsonObject out = acomment(c, uid);
            b.t("acomments").removeIf(x -> x == c || s(c, "id").equals(s(x, "comment_id")));
            r.msg("删除成功");
            return out;
        });
        b.on("quest/create/quest/", r -> {
            JsonObject u = r.user();
            if (!r.has("title")) throw new Err("请输入问题标题");
            if (!r.has("id")) throw new Err("请选择问题标签");
            JsonObject q;
            int reward = Math.max(0, num(r.p("rew_num"), 0));
            if (r.has("quest_id")) {
                q = ownedBy("questions", r.p("quest_id"), s(u, "id"), "问题");
            } else {
                if (reward > num(s(u, "love_coin"), 0)) throw new Err("爱意值不足");
                put(u, "love_coin", str(num(s(u, "love_coin"), 0) - reward));
                q = b.add("questions", o("user_id", s(u, "id"), "rew_num", str(reward), "_closed", "0"));
            }
            put(q, "topic_id", r.p("id")); put(q, "title", r.p("title")); put(q, "content", r.p("content"));
            put(q, "source", r.p("source")); put(q, "_real", r.has("is_user") ? r.p("is_user") : "1");
            put(q, "asked_user_id", r.p("asked_user_id"));
            put(q, "images", strings(images(r.p("images"))));
            if (r.has("asked_user_id")) b.notify(r.p("asked_user_id"), "新的提问", s(u, "nickname") + " 向你提问：" + r.p("title"));
            r.msg("发布成功");
            return row(quest(q, s(u, "id")));
        });
        b.on("quest/create/answer/", r -> {
            JsonObject u = r.user();
            JsonObject q = b.need("questions", r.p("id"), "问题");
            if (!r.has("content")) throw new Err("请输入您的回答");
            if ("1".equals(s(q, "_closed"))) throw new Err("该问题已关闭");
            JsonObject a;
            if (r.has("answer_id")) a = ownedBy("answers", r.p("answer_id"), s(u, "id"), "回答");
            else {
                if (b.where("answers", x -> s(q, "id").equals(s(x, "quest_id")) && s(u, "id").equals(s(x, "user_id"))).size() > 0) throw new Err("您已回答过该问题");
                a = b.add("answers", o("quest_id", s(q, "id"), "user_id", s(u, "id"), "is_best", "0"));
            }
            put(a, "content", r.p("content")); put(a, "source", r.p("source")); put(a, "_real", r.has("is_user") ? r.p("is_user") : "1");
            put(a, "at_userid", r.p("at_userid"));
            if (s(u, "id").equals(s(q, "asked_user_id"))) put(q, "_answer", s(a, "id"));
            for (String at : images(r.p("at_userid"))) b.notify(at, "有人@你", s(u, "nickname") + " 在回答中提到了你");
            if (!s(q, "user_id").equals(s(u, "id"))) b.notify(s(q, "user_id"), "新回答", s(u, "nickname") + " 回答了你的问题：" + s(q, "title"));
            r.msg("回答成功");
            return answer(a, s(u, "id"));
        });
        b.on("quest/answer/del/", r -> {
            String uid = r.uid();
            JsonObject a = b.need("answers", r.p("id"), "回答");
            JsonObject out = answer(a, uid);
            if ("2".equals(r.p("type"))) { b.add("reports", o("user_id", uid, "answer_id", s(a, "id"), "content", r.p("content"))); r.msg("举报成功"); return out; }
            JsonObject q = b.find("questions", s(a, "quest_id"));
            if (!uid.equals(s(a, "user_id")) && (q == null || !uid.equals(s(q, "user_id")))) throw new Err("只能删除自己的回答");
            if ("1".equals(s(a, "is_best"))) throw new Err("已采纳的回答不能删除");
            b.t("answers").remove(a);
            b.t("acomments").removeIf(c -> s(a, "id").equals(s(c, "answer_id")));
            r.msg("删除成功");
            return out;
        });
        b.on("quest/detail/del/", r -> {
            String uid = r.uid();
            JsonObject q = b.need("questions", r.p("id"), "问题");
            if ("2".equals(r.p("type"))) { b.add("reports", o("user_id", uid, "quest_id", s(q, "id"), "content", r.p("content"))); r.msg("举报成功"); return o("id", s(q, "id")); }
            ownedBy("questions", s(q, "id"), uid, "问题");
            if ("0".equals(s(q, "_closed")) && b.where("answers", a -> "1".equals(s(a, "is_best")) && s(q, "id").equals(s(a, "quest_id"))).isEmpty()) {
                JsonObject u = r.user();
                put(u, "love_coin", str(num(s(u, "love_coin"), 0) + num(s(q, "rew_num"), 0)));
            }
            b.t("questions").remove(q);
            b.t("answers").removeIf(a -> s(q, "id").equals(s(a, "quest_id")));
            r.msg("删除成功");
            return o("id", s(q, "id"));
        });
        b.on("quest/adopt/answer/", r -> {
            String uid = r.uid();
            JsonObject a = b.need("answers", r.p("id"), "回答");
            JsonObject q = ownedBy("questions", s(a, "quest_id"), uid, "问题");
            if (uid.equals(s(a, "user_id"))) throw new Err("不能采纳自己的回答");
            if ("1".equals(s(q, "_closed"))) throw new Err("该问题已采纳过答案");
            put(a, "is_best", "1");
            put(q, "_closed", "1");
            JsonObject winner = b.find("users", s(a, "user_id"));
            int reward = num(s(q, "rew_num"), 0);
            put(winner, "love_coin", str(num(s(winner, "love_coin"), 0) + reward));
            b.notify(s(winner, "id"), "回答被采纳", "你的回答被采纳，获得" + reward + "爱意值");
            r.msg("采纳成功");
            return o("id", s(a, "id"), "is_best", "1", "rew_num", str(reward));
        });
    }
}
