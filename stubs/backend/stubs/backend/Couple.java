/*
 * Backend replacement, part of stubs.backend.Backend: what a couple shares — the album (uploads stored
 * and served back by URL), impressions, memorial days (presets, pin, reminders, backgrounds), the guess
 * game, sign cards (sign, remind, friends, settings, prizes, regions), love tools and classic quotes.
 */
package stubs.backend;

import com.google.gson.*;

import java.time.*;
import java.time.temporal.*;
import java.util.*;
import java.util.stream.*;

import stubs.backend.Backend.Req;

import static stubs.backend.Backend.*;

/**
 * Registers its handlers on the shared Backend through register, and each handler reads request
 * parameters from Req and keeps its records as JSON objects in Backend tables. Albums, photos and
 * memorial days are scoped by the couple key taken from the requesting user, while guesses,
 * sign-ins and card messages are looked up by user id. Handlers check ownership or partnership
 * first and throw Err with a message when a check fails. They change the stored objects in place
 * and return results built with pub, often paged through Req.page.
 */
final class Couple {

    private final Backend b;

    private Couple(Backend b) { this.b = b; }

    static void register(Backend b) { new Couple(b).routes(); }

    private List<JsonElement> pubs(List<JsonObject> l) { return l.stream().map(Backend::pub).collect(Collectors.toList()); }

    private String key(Req r) { return b.coupleKey(r.user()); }

    private JsonObject partnerOrFail(JsonObject u) {
        JsonObject p = b.partner(u);
        if (p == null) throw new Err("请先绑定另一半");
        return p;
    }

    // ================================================================ album

    private JsonObject album(JsonObject a) {
        String id = s(a, "id");
        List<JsonObject> photos = b.where("photos", p -> id.equals(s(p, "album_id")));
        JsonObject cover = b.find("photos", s(a, "_cover"));
        if (cover == null && !photos.isEmpty()) cover = photos.get(photos.size() - 1);
        JsonObject r = pub(a);
        put(r, "photoNum", str(photos.size()));
        put(r, "frontPath", cover == null ? "" : s(cover, "url"));
        put(r, "albumUrl", b.base + "page/albums/" + id);
        return r;
    }

    private JsonObject photo(JsonObject p) {
        JsonObject r = pub(p);
        put(r, "shareUrl", s(p, "url"));
        return r;
    }

    private JsonObject ownAlbum(Req r, String id) {
        JsonObject a = b.need("albums", id, "相册");
        if (!key(r).equals(s(a, "_key"))) throw new Err("无权操作该相册");
        return a;
    }

    private List<JsonObject> ownPhotos(Req r, String ids) {
        List<JsonObject> l = new ArrayList<>();
        for (String id : ids.split("[,|]")) {
            JsonObject p = b.find("photos", id.trim());
            if (p != null && key(r).equals(s(p, "_key"))) l.add(p);
        }
        if (l.isEmpty()) throw new Err("照片不存在或已删除");
        return l;
    }

    // ================================================================ memorial days

    /** A memorial day with its counts: days since, days to the next anniversary and which one it is. */
    private JsonObject day(JsonObject d) {
        JsonObject r = pub(d);
        put(r, "markPresetId", s(d, "mark_preset_id").isEmpty() ? "0" : s(d, "mark_preset_id"));
        put(r, "shareUrl", b.base + "page/days/" + s(d, "id"));
        LocalDate date = parse(s(d, "time"));
        if (date == null) return r;
        LocalDate now = LocalDate.now();
        if (date.isAfter(now)) {
            put(r, "remainder", str(ChronoUnit.DAYS.between(now, date)));
            put(r, "grandTotalDay", "0");
            put(r, "anniversary", "0");
            return r;
        }
        int years = (int) ChronoUnit.YEARS.between(date, now);
        LocalDate next = date.plusYears(years);
        if (next.isBefore(now)) next = date.plusYears(++years);
        put(r, "grandTotalDay", str(ChronoUnit.DAYS.between(date, now)));
        put(r, "remainder", str(ChronoUnit.DAYS.between(now, next)));
        put(r, "anniversary", str(years));
        return r;
    }

    static LocalDate parse(String s) {
        String[] p = s.trim().split("\\D+");
        try { return p.length >= 3 ? LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])) : null; }
        catch (Exception e) { return null; }
    }

    private JsonObject dayList(Req r, boolean remindersOnly) {
        String k = key(r);
        List<JsonObject> days = b.where("days", d -> k.equals(s(d, "_key")) && (!remindersOnly || "1".equals(s(d, "reminder")) || "2".equals(s(d, "reminder"))));
        List<JsonObject> l = days.stream().map(this::day).collect(Collectors.toList());
        l.sort(Comparator.comparingInt(d -> num(s(d, "remainder"), 999)));
        if (!remindersOnly) for (JsonElement e : b.seed.getAsJsonArray("presets")) {
            String pid = s(e.getAsJsonObject(), "id");
            if (days.stream().noneMatch(d -> pid.equals(s(d, "mark_preset_id"))) && !b.has("hidePreset", pid, k))
                l.add(o("id", pid, "title", s(e.getAsJsonObject(), "title"), "time", "", "markPresetId", pid, "type", "1", "remainder", "999"));
        }
        JsonObject res = r.page(new ArrayList<>(l));
        // the pinned day counts whether or not it reminds
        b.where("days", d -> k.equals(s(d, "_key")) && "1".equals(s(d, "toppin"))).stream().findFirst().ifPresent(d -> res.add("top", day(d)));
        return res;
    }

    private JsonObject dayById(String id) { return b.need("days", id, "纪念日"); }

    // ================================================================ guesses

    private JsonObject guess(JsonObject g, String viewer) {
        JsonObject r = pub(g);
        JsonObject u = b.find("users", s(g, "userId"));
        put(r, "nickname", u == null ? "" : s(u, "nickname"));
        put(r, "avatar", u == null ? "" : s(u, "avatar"));
        JsonArray opts = new JsonArray();
        for (JsonElement e : g.getAsJsonArray("options")) {
            JsonObject op = e.getAsJsonObject().deepCopy();
            put(op, "isOptionChecked", s(op, "id").equals(s(g, "answerId")) ? "1" : "0");
            opts.add(op);
            if (s(op, "id").equals(s(g, "correctOptionId"))) put(r, "correctOption", s(op, "title"));
            if (s(op, "id").equals(s(g, "answerId"))) put(r, "answerOption", s(op, "title"));
        }
        put(r, "options", opts);
        return r;
    }

    private static JsonArray options(List<String> titles) {
        JsonArray a = new JsonArray();
        String letters = "ABCDEFGH";
        for (int i = 0; i < titles.size(); i++) a.add(o("id", str(i + 1), "title", titles.get(i), "letter", letters.substring(i, i + 1), "isOptionChecked", "0"));
        return a;
    }

    /** {list, total, accuracy, is_add} of the guesses asked by asker. */
    private JsonObject guessPage(Req r, List<JsonObject> l, String asker, String viewer) {
        List<JsonObject> answered = b.where("guesses", g -> asker.equals(s(g, "userId")) && !s(g, "answerId").isEmpty());
        long right = answered.stream().filter(g -> s(g, "answerId").equals(s(g, "correctOptionId"))).count();
        JsonObject res = r.page(l.stream().map(g -> guess(g, viewer)).collect(Collectors.toList()));
        put(res, "accuracy", answered.isEmpty() ? "0%" : (right * 100 / answered.size()) + "%");
        put(res, "is_add", pending(viewer) ? "1" : "0");
        return res;
    }

    /** One guess a day: whether uid has set today's. */
    private boolean pending(String uid) { return !b.where("guesses", g -> uid.equals(s(g, "userId")) && s(g, "time").startsWith(today())).isEmpty(); }

    private void checkCouple(JsonObject me, String uid) {
        if (!uid.equals(s(me, "id")) && !uid.equals(s(me, "bind_user_id"))) throw new Err("只能查看你和另一半的猜心思");
    }

    // ================================================================ sign cards

    private static String signType() {
        int h = LocalTime.now().getHour();
        return h >= 5 && h < 12 ? "1" : h >= 18 || h < 5 ? "2" : "0";
    }

    private List<JsonObject> signs(String uid, String type) {
        return b.where("signs", x -> uid.equals(s(x, "user_id")) && (type.isEmpty() || "0".equals(type) || type.equals(s(x, "type"))));
    }

    private int serial(String uid) {
        int n = 0;
        LocalDate d = LocalDate.now();
        if (signs(uid, "").stream().noneMatch(x -> s(x, "date").equals(LocalDate.now().toString()))) d = d.minusDays(1);
        while (true) {
            String day = d.toString();
            if (signs(uid, "").stream().noneMatch(x -> day.equals(s(x, "date")))) return n;
            n++;
            d = d.minusDays(1);
        }
    }

    /** A card message to uid; [buttons] are the action titles the app shows under its text. */
    private JsonObject card(String uid, String content, String type, JsonObject from, String url, String tips, String... buttons) {
        JsonArray btns = new JsonArray();
        for (String t : buttons) btns.add(o("title", t));
        return b.add("dakamsgs", o("_to", uid, "daka_type", type, "content", content, "tips", tips, "url", url,
                "ta_nickname", from == null ? "" : s(from, "nickname"), "ta_userid", from == null ? "" : s(from, "id"),
                "btn_list", btns, "_read", "0"));
    }

    private JsonObject signCard(String uid) {
        JsonObject u = b.need("users", uid, "用户");
        List<JsonObject> all = signs(uid, "");
        return o("userId", uid, "nickname", s(u, "nickname"), "avatar", s(u, "avatar"), "total_daka_day", str(all.size()),
                "serial_daka_day", str(serial(uid)), "praise_num", str(all.stream().mapToInt(x -> b.count("dakapraise", uid + "@" + s(x, "date"))).sum()),
                "tips", all.isEmpty() ? "还没有打卡，快来打卡吧" : "已连续打卡" + serial(uid) + "天");
    }

    private JsonObject setting(JsonObject u) {
        if (!u.has("_signSetting")) u.add("_signSetting", o("id", b.nextId(), "birthday", s(u, "birth"), "sex", s(u, "gender"),
                "emotion_state", s(u, "loveStatusValue"), "long_term_love", "", "love_nickname", "", "next_meet_time", ""));
        return u.getAsJsonObject("_signSetting");
    }

    static final String[] ADDRESS = {"consignee", "telephone", "province", "city", "county", "address"};

    private JsonObject prize(String type) {
        for (JsonObject p : b.t("prizes")) if (type.equals(s(p, "type")) || type.equals(s(p, "id"))) return p;
        throw new Err("奖品不存在");
    }

    // ================================================================ routes

    private void routes() {
        // ---- album
        b.on("user/album/", r -> {
            JsonObject u = r.user();
            if (!r.has("title")) throw new Err("请输入相册名称");
            JsonObject a = r.has("albumId") ? ownAlbum(r, r.p("albumId")) : b.add("albums", o("_key", b.coupleKey(u), "user_id", s(u, "id")));
            put(a, "title", r.p("title"));
            put(a, "des", r.p("des"));
            r.msg(r.has("albumId") ? "修改成功" : "创建成功");
            return album(a);
        });
        b.on("user/selectAlbum/", r -> { String k = key(r); return r.page(b.where("albums", a -> k.equals(s(a, "_key"))).stream().map(this::album).collect(Collectors.toList())); });
        b.on("together/selectlListImage2new/", r -> {
            String k = key(r);
            return r.page(newest(b.where("photos", p -> k.equals(s(p, "_key")) && (!r.has("id") || "0".equals(r.p("id")) || r.p("id").equals(s(p, "album_id"))))).stream().map(this::photo).collect(Collectors.toList()));
        });
        b.on("together/uploadImage/", r -> {
            JsonObject u = r.user();
            if (r.files.isEmpty()) throw new Err("请选择照片");
            String k = b.coupleKey(u);
            JsonObject a = r.has("id") && !"0".equals(r.p("id")) ? ownAlbum(r, r.p("id")) : b.where("albums", x -> k.equals(s(x, "_key"))).stream().findFirst()
                    .orElseGet(() -> b.add("albums", o("_key", k, "user_id", s(u, "id"), "title", "默认相册", "des", "")));
            JsonArray list = new JsonArray();
            for (String url : b.saveAll(r)) {
                JsonObject p = b.add("photos", o("_key", k, "album_id", s(a, "id"), "user_id", s(u, "id"), "url", url, "s_url", url,
                        "des", r.p("content"), "group_des", r.p("location")));
                put(p, "created_time", today());
                list.add(photo(p));
            }
            r.msg("上传成功");
            return o("list", list, "count", str(list.size()), "album_id", s(a, "id"));
        });
        b.on("user/deleteAlbum/", r -> {
            JsonObject a = ownAlbum(r, r.p("id"));
            b.t("albums").remove(a);
            b.t("photos").removeIf(p -> s(a, "id").equals(s(p, "album_id")));
            r.msg("删除成功");
            return o("id", s(a, "id"));
        });
        b.on("together/settingAlbumCover/", r -> {
            JsonObject a = ownAlbum(r, r.p("id"));
            JsonObject p = ownPhotos(r, r.p("photoId")).get(0);
            put(a, "_cover", s(p, "id"));
            r.msg("设置成功");
            return album(a);
        });
        b.on("together/deleteImage/", r -> {
            List<JsonObject> l = ownPhotos(r, r.p("id"));
            b.t("photos").removeAll(l);
            r.msg("删除成功");
            return o("count", str(l.size()));
        });
        b.on("together/moveImage/", r -> {
            JsonObject to = ownAlbum(r, r.p("toAlbumId"));
            List<JsonObject> l = ownPhotos(r, r.p("id"));
            for (JsonObject p : l) put(p, "album_id", s(to, "id"));
            r.msg("移动成功");
            return o("count", str(l.size()), "toAlbumId", s(to, "id"));
        });
        b.on("together/modifyImage/", r -> {
            JsonObject p = ownPhotos(r, r.p("id")).get(0);
            put(p, "des", r.p("des"));
            r.msg("修改成功");
            return photo(p);
        });

        // ---- impressions (comm posts with flag 1, see Community "comm/add/")
        b.on("user/log/", r -> {
            String me = r.uid(), other = r.p("other_id");
            List<JsonObject> l = newest(b.where("posts", p -> "1".equals(s(p, "flag")) && (me.equals(s(p, "user_id")) || !other.isEmpty() && other.equals(s(p, "user_id")))));
            return r.page(l.stream().map(p -> {
                JsonObject u = b.find("users", s(p, "user_id"));
                JsonArray imgs = p.getAsJsonArray("images");
                return o("id", s(p, "id"), "cover", imgs.size() > 0 ? imgs.get(0).getAsString() : "", "images", imgs, "avatar", s(u, "avatar"),
                        "latitude", s(p, "latitude").isEmpty() ? "0" : s(p, "latitude"), "longitude", s(p, "longitude").isEmpty() ? "0" : s(p, "longitude"),
                        "coordinate", s(p, "coordinate"), "time", s(p, "time"), "title", s(p, "title"), "user_id", s(p, "user_id"));
            }).collect(Collectors.toList()));
        });
        b.on("classic/love/", r -> r.page(pubs(toObjects(b.seed.getAsJsonArray("classics")))));
        b.on("shequ/getLoveTool/", r -> r.page(pubs(toObjects(b.seed.getAsJsonArray("loveTools")))));

        // ---- memorial days
        b.on("com/get/day/", r -> dayList(r, false));
        b.on("comm/dayall/topOrNot/", r -> dayList(r, true));
        b.on("com/add/day/", r -> {
            JsonObject u = r.user();
            String k = b.coupleKey(u);
            if (!r.has("title")) throw new Err("请输入纪念日名称");
            if (parse(r.p("markTime")) == null) throw new Err("请选择日期");
            JsonObject d = r.has("id") ? dayById(r.p("id")) : null;
            if (d != null && !k.equals(s(d, "_key"))) throw new Err("无权修改该纪念日");
            if (d == null && r.has("mark_preset_id") && !"0".equals(r.p("mark_preset_id")))
                d = b.where("days", x -> k.equals(s(x, "_key")) && r.p("mark_preset_id").equals(s(x, "mark_preset_id"))).stream().findFirst().orElse(null);
            if (d == null) d = b.add("days", o("_key", k, "user_id", s(u, "id"), "bgUrl", "", "type", "0",
                    "mark_preset_id", "0".equals(r.p("mark_preset_id")) ? "" : r.p("mark_preset_id")));
            put(d, "title", r.p("title"));
            put(d, "time", fmt("yyyy-MM-dd", java.sql.Date.valueOf(parse(r.p("markTime"))).getTime()));
            put(d, "remark", r.p("remark"));
            put(d, "reminder", r.has("reminder") ? r.p("reminder") : "0");
            put(d, "toppin", r.has("toppin") ? r.p("toppin") : "0");
            if ("1".equals(s(d, "toppin"))) for (JsonObject x : b.where("days", x -> k.equals(s(x, "_key")))) if (x != d) put(x, "toppin", "0");
            r.msg("保存成功");
            return o("list", day(d));
        });
        b.on("com/delete/day/", r -> {
            JsonObject u = r.user();
            String k = b.coupleKey(u);
            if (r.has("id")) {
                JsonObject d = dayById(r.p("id"));
                if (!k.equals(s(d, "_key"))) throw new Err("无权删除该纪念日");
                b.t("days").remove(d);
            } else if (r.has("mark_preset_id")) b.mark("hidePreset", r.p("mark_preset_id"), k, true);
            else throw new Err("请选择要删除的纪念日");
            r.msg("删除成功");
            return dayList(r, false);
        });
        b.on("change/mark/bg/", r -> {
            JsonObject d = dayById(r.p("id"));
            if (r.files.isEmpty()) throw new Err("请选择图片");
            put(d, "bgUrl", b.save(r.files.values().iterator().next()));
            r.msg("设置成功");
            return o("url", s(d, "bgUrl"));
        });
        b.on("get/preset/mark/bg/", r -> r.page(pubs(toObjects(b.seed.getAsJsonArray("markBgs")))));
        b.on("change/preset/mark/bg/", r -> {
            JsonObject d = dayById(r.p("id"));
            put(d, "bgUrl", s(Accounts.preset(b, r.p("preset_bg_id")), "url"));
            r.msg("设置成功");
            return o("url", s(d, "bgUrl"));
        });

        // ---- guesses
        b.on("get/preset/guess/", r -> {
            String uid = r.uid();
            List<JsonObject> l = toObjects(b.seed.getAsJsonArray("guessPresets")).stream().map(p -> {
                List<String> titles = new ArrayList<>();
                p.getAsJsonArray("options").forEach(e -> titles.add(e.getAsString()));
                return o("id", s(p, "id"), "title", s(p, "title"), "userId", uid, "time", "", "correctOptionId", "", "answerId", "", "options", options(titles));
            }).collect(Collectors.toList());
            return guessPage(r, l, uid, uid);
        });
        b.on("com/guessList/", r -> {
            JsonObject me = r.user();
            String asker = r.p("userId");
            if (asker.isEmpty()) throw new Err("请先绑定另一半");
            checkCouple(me, asker);
            boolean answered = "2".equals(r.p("status"));
            return guessPage(r, newest(b.where("guesses", g -> asker.equals(s(g, "userId")) && answered != s(g, "answerId").isEmpty())), asker, s(me, "id"));
        });
        b.on("com/add/guess/", r -> {
            JsonObject u = r.user();
            partnerOrFail(u);
            if (!r.has("title")) throw new Err("请输入题目");
            List<String> titles = new ArrayList<>();
            try {
                for (JsonElement e : new JsonParser().parse(r.p("answer_option")).getAsJsonArray()) {
                    JsonObject op = e.getAsJsonObject();
                    titles.add(op.has("title") ? s(op, "title") : op.has("content") ? s(op, "content") : s(op, "answer"));
                }
            } catch (Exception e) { throw new Err("选项格式错误"); }
            if (titles.size() < 2 || titles.stream().anyMatch(String::isEmpty)) throw new Err("请填写完整的选项");
            int correct = num(r.p("correct_answer_num"), 0);
            if (correct < 1 || correct > titles.size()) throw new Err("请选择正确答案");
            b.add("guesses", o("userId", s(u, "id"), "title", r.p("title"), "preset_id", r.p("preset_id"), "options", options(titles),
                    "correctOptionId", str(correct), "answerId", ""));
            b.notify(s(u, "bind_user_id"), "猜心思", s(u, "nickname") + " 出了一道猜心思题");
            r.msg("添加成功");
            return guessPage(r, new ArrayList<>(), s(u, "id"), s(u, "id"));
        });
        b.on("com/addGuess/", r -> {
            JsonObject u = r.user();
            partnerOrFail(u);
            List<String> titles = new ArrayList<>();
            String correctId = "";
            for (String id : r.p("optionIds").split("[,|]")) {
                JsonObject op = b.find("goptions", id.trim());
                if (op == null) continue;
                titles.add(s(op, "title"));
                if (id.trim().equals(r.p("correctOptionId"))) correctId = str(titles.size());
            }
            if (titles.size() < 2 || correctId.isEmpty()) throw new Err("请选择选项和正确答案");
            JsonObject g = b.add("guesses", o("userId", s(u, "id"), "title", r.need("title", "请输入题目"), "options", options(titles), "correctOptionId", correctId, "answerId", ""));
            r.msg("添加成功");
            return o("id", s(g, "id"), "time", s(g, "time"));
        });
        b.on("com/guess/", r -> {
            JsonObject u = r.user();
            JsonObject g = b.need("guesses", r.p("guessId"), "猜心思");
            if (!s(g, "userId").equals(s(u, "bind_user_id"))) throw new Err("只能回答另一半的猜心思");
            if (!s(g, "answerId").isEmpty()) throw new Err("已经回答过了");
            if (num(r.p("optionId"), 0) < 1 || num(r.p("optionId"), 0) > g.getAsJsonArray("options").size()) throw new Err("请选择答案");
            put(g, "answerId", r.p("optionId"));
            boolean right = r.p("optionId").equals(s(g, "correctOptionId"));
            b.notify(s(g, "userId"), "猜心思", s(u, "nickname") + (right ? " 猜对了你的心思" : " 没有猜中你的心思"));
            r.msg(right ? "恭喜你，猜对了" : "很遗憾，猜错了");
            return guess(g, s(u, "id"));
        });
        b.on("com/guessDetail/", r -> {
            JsonObject me = r.user();
            JsonObject g = b.need("guesses", r.p("id"), "猜心思");
            checkCouple(me, s(g, "userId"));
            return guess(g, s(me, "id"));
        });
        b.on("com/deleteGuess/", r -> {
            JsonObject g = b.need("guesses", r.p("guessId"), "猜心思");
            if (!s(g, "userId").equals(r.uid())) throw new Err("只能删除自己的猜心思");
            b.t("guesses").remove(g);
            r.msg("删除成功");
            return o("id", s(g, "id"));
        });
        b.on("is/addOneGuess/", r -> o("is_add", pending(r.uid()) ? "1" : "0"));
        b.on("com/anser/", r -> { String uid = r.uid(); return r.page(pubs(b.where("goptions", x -> uid.equals(s(x, "_user"))))); });
        b.on("com/addAnser/", r -> { JsonObject op = b.add("goptions", o("_user", r.uid(), "title", r.need("title", "请输入选项"), "isOptionChecked", "0")); return o("id", s(op, "id")); });
        b.on("delete/anser/", r -> {
            String uid = r.uid();
            if (!b.t("goptions").removeIf(x -> r.p("Id").equals(s(x, "id")) && uid.equals(s(x, "_user")))) throw new Err("选项不存在或已删除");
            r.msg("删除成功");
            return o("id", r.p("Id"));
        });

        // ---- sign cards
        b.on("daka/every/day/daka/", r -> {
            JsonObject u = r.user();
            String uid = s(u, "id"), date = today();
            if (signs(uid, "").stream().anyMatch(x -> date.equals(s(x, "date")))) throw new Err("今天已经打过卡了");
            String type = signType();
            b.add("signs", o("user_id", uid, "date", date, "time", fmt("HH:mm", System.currentTimeMillis()), "type", type));
            String name = r.has("nickname") ? r.p("nickname") : s(u, "nickname");
            JsonObject p = b.partner(u);
            boolean waiting = p != null && signs(s(p, "id"), "").stream().noneMatch(x -> date.equals(s(x, "date")));
            JsonObject c = card(uid, name + ("1".equals(type) ? " 的早安卡" : "2".equals(type) ? " 的晚安卡" : " 的打卡"), type, p,
                    b.base + "files/card_" + uid + "_" + date + ".png", "已连续打卡" + serial(uid) + "天",
                    waiting ? new String[]{"提醒TA", "分享给好友", "好友排名"} : new String[]{"分享给好友", "好友排名", "生成邀请卡"});
            if (p != null) card(s(p, "id"), name + " 已完成今日打卡", type, u, "", "", waiting ? new String[]{"去打卡"} : new String[0]);
            r.msg("打卡成功");
            return o("list", arr(java.util.Collections.singletonList(pub(c))), "total", 1);
        });
        b.on("daka/info/list/", r -> {
            String uid = r.uid();
            if (b.where("dakamsgs", x -> uid.equals(s(x, "_to"))).isEmpty())
                card(uid, "欢迎参加DR打卡，连续打卡满7天可领取奖品", "0", null, "", "", "活动介绍", "领取奖品", "生成邀请卡");
            List<JsonObject> l = b.where("dakamsgs", x -> uid.equals(s(x, "_to")));
            JsonObject res = r.page(pubs(newest(l)));
            l.forEach(x -> put(x, "_read", "1"));
            return res;
        });
        b.on("daka/read/message/", r -> {
            String uid = r.uid();
            return o("num", str(b.where("dakamsgs", x -> uid.equals(s(x, "_to")) && "0".equals(s(x, "_read"))).size()),
                    "is_daka", signs(uid, "").stream().anyMatch(x -> today().equals(s(x, "date"))) ? "1" : "0");
        });
        b.on("daka/create/card/", r -> {
            JsonObject u = r.user();
            JsonObject src = b.need("dakamsgs", r.p("id"), "消息");
            if (!s(u, "id").equals(s(src, "_to"))) throw new Err("无权操作该消息");
            JsonObject c = card(s(u, "id"), s(u, "nickname") + " 邀请你一起打卡", s(src, "daka_type"), null,
                    b.base + "files/invite_" + s(u, "id") + "_" + s(src, "id") + ".png", "长按识别二维码，和我一起打卡");
            r.msg("已为您生成邀请卡");
            return pub(c);
        });
        b.on("daka/friends/list/", r -> {
            JsonObject me = r.user();
            String uid = r.has("user_id") ? r.p("user_id") : s(me, "id");
            JsonObject owner = b.need("users", uid, "用户");
            List<String> ids = new ArrayList<>();
            if (!s(owner, "bind_user_id").isEmpty()) ids.add(s(owner, "bind_user_id"));
            for (String f : b.marked("follow", uid)) if (!ids.contains(f)) ids.add(f);
            List<JsonElement> l = new ArrayList<>();
            for (String fid : ids) {
                JsonObject f = b.find("users", fid);
                if (f == null) continue;
                List<String> mine = signs(uid, r.p("type")).stream().map(x -> s(x, "date")).collect(Collectors.toList());
                JsonObject last = signs(fid, "").stream().filter(x -> today().equals(s(x, "date"))).findFirst().orElse(null);
                l.add(o("id", fid, "user_id", fid, "nickname", s(f, "nickname"), "avatar", s(f, "avatar"), "time", last == null ? "" : s(last, "time"),
                        "common_days", str(signs(fid, r.p("type")).stream().filter(x -> mine.contains(s(x, "date"))).count()),
                        "is_remind", b.has("dakaremind", fid + "@" + today(), s(me, "id")) ? "1" : "0",
                        "is_praise", b.has("dakapraise", fid + "@" + today(), s(me, "id")) ? "1" : "0", "sort", str(l.size() + 1)));
            }
            return r.page(l);
        });
        b.on("daka/user/info/", r -> signCard(r.has("user_id") ? r.p("user_id") : r.uid()));
        b.on("daka/total/", r -> {
            String uid = r.has("user_id") ? r.p("user_id") : r.uid();
            List<JsonObject> l = signs(uid, r.p("type"));
            return o("total", str(l.size()), "type", r.has("type") ? r.p("type") : "0",
                    "list", arr(l.stream().map(x -> o("date", s(x, "date"), "time", s(x, "time"))).collect(Collectors.toList())));
        });
        b.on("daka/is/praise/", r -> {
            JsonObject me = r.user();
            String target = b.need("users", r.p("user_id"), "用户").get("id").getAsString();
            if (signs(target, "").stream().noneMatch(x -> today().equals(s(x, "date")))) throw new Err("Ta今天还没有打卡");
            boolean v = b.mark("dakapraise", target + "@" + today(), s(me, "id"), null);
            if (v) card(target, s(me, "nickname") + " 赞了你的打卡", "0", me, "", "");
            r.msg(v ? "点赞成功" : "已取消点赞");
            return o("is_praise", v ? "1" : "0");
        });
        b.on("daka/remind/daka/", r -> {
            JsonObject me = r.user();
            String target = b.need("users", r.p("user_id"), "用户").get("id").getAsString();
            if (signs(target, "").stream().anyMatch(x -> today().equals(s(x, "date")))) throw new Err("Ta今天已经打过卡了");
            if (b.has("dakaremind", target + "@" + today(), s(me, "id"))) throw new Err("今天已经提醒过Ta了");
            b.mark("dakaremind", target + "@" + today(), s(me, "id"), true);
            card(target, s(me, "nickname") + " 提醒你打卡啦", r.p("daka_type"), me, "", "", "去打卡");
            r.msg("已提醒");
            return o("is_remind", "1");
        });
        b.on("daka/set/up/info/", r -> pub(setting(r.user())));
        b.on("daka/set/up/", r -> {
            JsonObject st = setting(r.user());
            for (String k : new String[]{"emotion_state", "love_nickname", "long_term_love", "next_meet_time", "sex", "birthday"}) if (r.p.containsKey(k)) put(st, k, r.p(k));
            r.msg("保存成功");
            return pub(st);
        });
        b.on("daka/prize/", r -> {
            JsonObject p = pub(prize(r.has("type") ? r.p("type") : "1"));
            JsonObject me = r.me();
            JsonObject claim = me == null ? null : b.where("claims", c -> s(me, "id").equals(s(c, "user_id")) && s(p, "id").equals(s(c, "prize_id"))).stream().findFirst().orElse(null);
            if (claim != null) for (String k : ADDRESS) put(p, k, s(claim, k));
            return p;
        });
        b.on("daka/receive/prize/", r -> {
            JsonObject u = r.user();
            JsonObject p = prize(r.p("id"));
            if (serial(s(u, "id")) < num(s(p, "days"), 0)) throw new Err("连续打卡满" + s(p, "days") + "天才能领取");
            if (!b.where("claims", c -> s(u, "id").equals(s(c, "user_id")) && s(p, "id").equals(s(c, "prize_id"))).isEmpty()) throw new Err("您已领取过该奖品");
            JsonObject c = o("user_id", s(u, "id"), "prize_id", s(p, "id"));
            for (String k : ADDRESS) put(c, k, r.need(k, "请填写完整的收货信息"));
            b.add("claims", c);
            r.msg("领取成功，我们会尽快为您发货");
            return o("id", s(c, "id"));
        });
        b.on("list/all/pct/", r -> {
            String parent = r.has("parent_id") ? r.p("parent_id") : "0";
            return o("pcd", arr(toObjects(b.seed.getAsJsonArray("regions")).stream().filter(x -> parent.equals(s(x, "parent_id"))).collect(Collectors.toList())));
        });
    }

    static List<JsonObject> toObjects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }
}
