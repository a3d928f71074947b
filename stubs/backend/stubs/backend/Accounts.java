/*
 * Backend replacement, part of stubs.backend.Backend: accounts (SMS codes, register, login, third-party
 * login, profile, avatar, passwords, mobile), couples (invitation code, bind, unbind), settings
 * (feedback, platform bindings, system messages, version check), the web token exchange and the IM sig.
 */
package stubs.backend;

import com.google.gson.*;

import java.nio.charset.*;
import java.util.*;

import stubs.backend.Backend.Req;

import static stubs.backend.Backend.*;

final class Accounts {

    private Accounts() {}

    static void register(Backend b) {
        // ---- SMS codes
        b.on("user/sendRegSms/", r -> {
            String mobile = mobile(r);
            JsonObject u = byMobile(b, mobile);
            String type = r.p("type");
            if (("0".equals(type) || type.isEmpty()) && u != null) throw new Err("该手机号已注册，请直接登录");
            if ("2".equals(type) && u != null) throw new Err("该手机号已被其他账号绑定");
            String code = sms(b, mobile);
            return o("code", "", "mdcode", md5(code), "reg", u == null ? "0" : "1",
                    "msg", u == null ? "验证码已发送" : "该手机号已注册，绑定后将与原账号合并");
        });
        b.on("user/sendFeedSms/", r -> {
            String mobile = mobile(r);
            if (byMobile(b, mobile) == null) throw new Err("该手机号尚未注册");
            sms(b, mobile);
            return o("mobile", mobile);
        });
        b.on("comm/validataCode/", r -> {
            boolean ok = checkCode(b, r.p("mobile"), r.p("code"), false);
            r.msg(ok ? "验证成功" : "验证码错误");
            return o("is_pass", ok ? "0" : "1"); // "0": passed, as ResetPasswordActivity reads it
        });
        b.on("user/is/bind/mobile/", r -> {
            r.user();
            String mobile = mobile(r);
            // step 1 checks the code without spending it: user/bindMobile/ sends it again
            if ("1".equals(r.p("type")) && !checkCode(b, mobile, r.p("code"), false)) throw new Err("验证码错误");
            JsonObject other = byMobile(b, mobile);
            if (other != null && other == r.me()) throw new Err("您已绑定该手机号");
            return o("code", "", "mdcode", "", "reg", other == null ? "0" : "1",
                    "msg", other == null ? "该手机号未注册，请设置登录密码" : "该手机号已注册，绑定后将使用该手机号的账号登录");
        });
        b.on("user/sendSms/", r -> {
            String mobile = mobile(r);
            b.add("sms", o("mobile", mobile, "content", r.need("content", "短信内容不能为空")));
            System.out.println("短信 " + mobile + ": " + r.p("content"));
            return o("mobile", mobile, "content", r.p("content"));
        });

        // ---- register / login
        b.on("user/register/", r -> {
            String mobile = mobile(r);
            if (byMobile(b, mobile) != null) throw new Err("该手机号已注册，请直接登录");
            password(r.p("password"), r.p("confirm"));
            checkCode(b, mobile, r.p("code"), true);
            JsonObject u = newUser(b, "mobile", mobile, "nickname", "用户" + mobile.substring(mobile.length() - 4), "_pwd", md5(r.p("password")));
            b.notify(s(u, "id"), "欢迎加入", "注册成功，快去邀请另一半绑定吧");
            r.msg("注册成功");
            return b.userJson(u, s(u, "id"), true, b.login(u));
        });
        b.on("user/login/", r -> {
            String id = r.need("mobile", "请输入手机号或邮箱");
            JsonObject u = null;
            for (JsonObject x : b.t("users")) if (id.equals(s(x, "mobile")) || id.equalsIgnoreCase(s(x, "email"))) u = x;
            if (u == null || s(u, "_pwd").isEmpty()) throw new Err("账号不存在");
            String pwd = r.p("password");
            if (!pwd.matches("[0-9a-fA-F]{32}")) pwd = md5(pwd);
            if (!pwd.equalsIgnoreCase(s(u, "_pwd"))) throw new Err("密码错误");
            put(u, "city_name", r.p("city_name"));
            r.msg("登录成功");
            return b.userJson(u, s(u, "id"), true, b.login(u));
        });
        b.on("user/otherLogin/", r -> {
            String type = r.need("type", "缺少平台类型"), openId = r.need("open_id", "缺少open_id");
            JsonObject u = byThird(b, type, openId);
            if (u == null) {
                u = newUser(b, "nickname", r.has("nickname") ? r.p("nickname") : type + "用户", "avatar", r.p("avatar"),
                        "gender", String.valueOf(num(r.p("gender"), 3)), "_third", o(type, o("open_id", openId, "nickname", r.p("nickname"))));
                b.notify(s(u, "id"), "欢迎加入", "已通过第三方账号登录");
            }
            r.msg("登录成功");
            return b.userJson(u, s(u, "id"), true, b.login(u));
        });
        b.on("user/logout/", r -> {
            r.user();
            b.tokens.remove(r.token());
            return o("logout", "1");
        });
        b.on("user/userinfo/", r -> b.userJson(r.user(), r.uid(), true, r.token()));
        b.on("user/getDringUserInfo/", r -> {
            JsonObject u = b.need("users", r.has("userId") ? r.p("userId") : r.uid(), "用户");
            return b.userJson(u, r.myId(), false, "");
        });

        // ---- profile
        b.on("user/modify/", r -> {
            JsonObject u = r.user();
            if (r.has("nickname") && r.p("nickname").length() > 16) throw new Err("昵称不能超过16个字");
            if (r.has("mobile") && !r.p("mobile").equals(s(u, "mobile"))) throw new Err("请通过更换手机号修改手机号");
            for (String k : new String[]{"email", "nickname", "realname", "gender", "birth", "sign"}) if (r.p.containsKey(k)) put(u, k, r.p(k));
            if (r.has("love_status")) put(u, "loveStatusValue", r.p("love_status"));
            r.msg("修改成功");
            return b.userJson(u, s(u, "id"), false, "");
        });
        b.on("user/avatar/", r -> {
            JsonObject u = r.user();
            if (r.files.isEmpty()) throw new Err("请选择头像图片");
            put(u, "avatar", b.save(r.files.values().iterator().next()));
            r.msg("头像修改成功");
            return o("avatar", s(u, "avatar"));
        });
        b.on("user/modifyPwd/", r -> {
            JsonObject u = r.user();
            if (!md5(r.p("resource")).equals(s(u, "_pwd"))) throw new Err("原密码错误");
            password(r.p("password"), r.p("confirm"));
            put(u, "_pwd", md5(r.p("password")));
            r.msg("密码修改成功");
            return o("id", s(u, "id"));
        });
        b.on("user/resetPwd/", r -> {
            JsonObject u = byMobile(b, r.need("param", "请输入手机号"));
            if (u == null) throw new Err("该手机号尚未注册");
            password(r.p("password"), r.p("confirm"));
            checkCode(b, r.p("param"), r.p("code"), true);
            put(u, "_pwd", md5(r.p("password")));
            r.msg("密码重置成功");
            return o("id", s(u, "id"));
        });
        b.on("user/modifyMob/", r -> {
            JsonObject u = r.user();
            String mobile = mobile(r);
            if (byMobile(b, mobile) != null) throw new Err("该手机号已被其他账号绑定");
            if (!s(u, "_pwd").isEmpty() && !md5(r.p("password")).equals(s(u, "_pwd"))) throw new Err("密码错误");
            checkCode(b, mobile, r.p("code"), true);
            put(u, "mobile", mobile);
            r.msg("手机号修改成功");
            return o("mobile", mobile);
        });
        b.on("user/bindMobile/", r -> {
            JsonObject u = r.user();
            String mobile = mobile(r);
            if (byMobile(b, mobile) != null) throw new Err("该手机号已被其他账号绑定");
            checkCode(b, mobile, r.p("code"), true);
            if (r.p("password").length() < 6) throw new Err("密码至少6位");
            put(u, "mobile", mobile);
            put(u, "_pwd", md5(r.p("password")));
            r.msg("绑定成功");
            return o("mobile", mobile);
        });
        b.on("user/modify/cityName/", r -> {
            put(r.user(), "city_name", r.need("cityName", "城市不能为空"));
            return o("cityName", r.p("cityName"));
        });
        b.on("user/position/", r -> {
            JsonObject u = r.user();
            for (String k : new String[]{"longitude", "latitude", "position", "citycode"}) put(u, "_" + k, r.p(k));
            return o("position", r.p("position"), "citycode", r.p("citycode"));
        });
        b.on("user/get/order/count/", r -> {
            String id = r.uid();
            int[] n = new int[4];
            for (JsonObject x : b.where("orders", x -> id.equals(s(x, "user_id")))) n[Math.min(3, num(s(x, "state"), 0))]++;
            return o("orderData", str(n[0]), "entities", str(n[1]), "comments", str(n[2]), "CustomerServiceOrder", str(n[3]));
        });
        b.on("user/list/total/", r -> {
            String id = r.has("userId") ? r.p("userId") : r.uid();
            String me = r.myId();
            return o("quest_num", str(b.where("questions", x -> id.equals(s(x, "user_id"))).size()),
                    "answer_num", str(b.where("answers", x -> id.equals(s(x, "user_id"))).size()),
                    "post_num", str(b.where("posts", x -> id.equals(s(x, "user_id")) && !"1".equals(s(x, "flag"))).size()),
                    "active_num", str(b.marked("collect", id).stream().filter(k -> k.startsWith("active")).count()),
                    "follow_num", str(b.marked("follow", id).size()),
                    "topic_content_num", str(b.where("contents", x -> id.equals(s(x, "user_id"))).size()),
                    "special_column_num", str(b.where("questions", x -> id.equals(s(x, "asked_user_id"))).size()),
                    "is_message", id.equals(me) && b.where("messages", x -> id.equals(s(x, "_to")) && !"1".equals(s(x, "_read"))).size() > 0 ? "1" : "0",
                    "is_special_column", id.equals(me) && b.where("questions", x -> id.equals(s(x, "asked_user_id")) && s(x, "_answer").isEmpty()).size() > 0 ? "1" : "0");
        });
        b.on("user/butler/rank/", r -> {
            String id = r.has("user_id") ? r.p("user_id") : r.uid();
            int best = b.where("answers", x -> id.equals(s(x, "user_id")) && "1".equals(s(x, "is_best"))).size();
            JsonArray levels = b.seed.getAsJsonArray("stewardLevels");
            JsonObject cur = levels.get(0).getAsJsonObject();
            for (JsonElement e : levels) if (best >= num(s(e.getAsJsonObject(), "best_answer_num"), 0)) cur = e.getAsJsonObject();
            return o("love_steward_level", s(cur, "id"), "love_steward", s(cur, "love_steward"), "best_answer_num", str(best), "love_steward_levels", levels);
        });

        // ---- main theme picture
        b.on("love/change/bgImg/with/preset/", r -> {
            JsonObject u = r.user();
            JsonObject bg = preset(b, r.need("preset_bg_id", "请选择背景"));
            put(u, "_bgImg", s(bg, "url"));
            return o("url", s(bg, "url"));
        });
        b.on("love/change/bgImg/", r -> {
            JsonObject u = r.user();
            if (r.files.isEmpty()) throw new Err("请选择图片");
            put(u, "_bgImg", b.save(r.files.values().iterator().next()));
            return o("url", s(u, "_bgImg"));
        });
        b.on("love/get/bgImg/", r -> {
            JsonObject u = r.user(), p = b.partner(u);
            String url = s(u, "_bgImg").isEmpty() && p != null ? s(p, "_bgImg") : s(u, "_bgImg");
            return o("url", url);
        });

        // ---- couples
        b.on("user/sendInvite/", r -> {
            JsonObject u = r.user();
            if (b.partner(u) != null) throw new Err("您已绑定另一半");
            if (s(u, "_invite").isEmpty()) {
                String code;
                do code = Integer.toString(100000 + b.random.nextInt(899999), 36).toUpperCase(); while (byInvite(b, code) != null);
                put(u, "_invite", code);
            }
            return o("code", s(u, "_invite"), "mobile", r.p("mobile"));
        });
        b.on("user/bind/", r -> {
            JsonObject u = r.user();
            JsonObject other = byInvite(b, r.need("code", "请输入邀请码"));
            if (other == null) throw new Err("邀请码无效，请核对后重试");
            if (other == u) throw new Err("不能绑定自己的邀请码");
            if (b.partner(u) != null) throw new Err("您已绑定另一半");
            if (b.partner(other) != null) throw new Err("对方已绑定另一半");
            put(u, "bind_user_id", s(other, "id"));
            put(other, "bind_user_id", s(u, "id"));
            for (JsonObject x : new JsonObject[]{u, other}) { x.remove("_invite"); if (!s(x, "_exPartner").isEmpty() && !s(x, "_exPartner").equals(s(b.partner(x), "id"))) put(x, "_diff", "1"); }
            b.notify(s(other, "id"), "绑定成功", s(u, "nickname") + " 已与您绑定");
            r.msg("绑定成功");
            return o("bind_user_id", s(other, "id"), "bind_nickname", s(other, "nickname"), "bind_avatar", s(other, "avatar"), "bind_gender", s(other, "gender"));
        });
        b.on("user/unBind/", r -> {
            JsonObject u = r.user(), p = b.partner(u);
            if (p == null) throw new Err("您还没有绑定另一半");
            for (JsonObject x : new JsonObject[]{u, p}) { put(x, "_exPartner", s(x, "bind_user_id")); put(x, "bind_user_id", ""); put(x, "_unbound", "1"); }
            b.notify(s(p, "id"), "解除绑定", s(u, "nickname") + " 已解除与您的绑定");
            r.msg("解绑成功");
            return o("id", s(u, "id"));
        });
        b.on("user/check/jewelry/", r -> {
            JsonObject u = r.user();
            return o("is_diff", s(u, "_diff").isEmpty() ? "0" : "1", "is_unbind", s(u, "_unbound").isEmpty() ? "0" : "1");
        });

        // ---- third-party platform bindings
        b.on("user/news/getBindOther/", r -> {
            JsonObject u = r.user();
            JsonObject third = u.has("_third") ? u.getAsJsonObject("_third") : new JsonObject();
            JsonArray a = new JsonArray();
            for (JsonElement e : b.seed.getAsJsonArray("platforms")) {
                JsonObject pf = e.getAsJsonObject(), t = third.has(s(pf, "type")) ? third.getAsJsonObject(s(pf, "type")) : null;
                a.add(o("type", s(pf, "type"), "nickname", s(pf, "name"), "is_bind", t == null ? "0" : "1", "content", t == null ? "未绑定" : s(t, "nickname")));
            }
            // "type" is the account's login type (pref login_type); the mobile row's content is the number, empty while none is bound
            a.add(o("type", "mobile", "nickname", "手机号", "is_bind", s(u, "mobile").isEmpty() ? "0" : "1", "content", s(u, "mobile")));
            return a;
        });
        H bind = r -> {
            JsonObject u = r.user();
            String type = r.need("type", "缺少平台类型"), openId = r.has("open_id") ? r.p("open_id") : r.p("openid");
            if (!u.has("_third")) u.add("_third", new JsonObject());
            if (r.p.containsKey("is_bind") && !"1".equals(r.p("is_bind"))) { u.getAsJsonObject("_third").remove(type); r.msg("解绑成功"); return o("type", type, "is_bind", "0"); }
            if (openId.isEmpty()) throw new Err("缺少open_id");
            JsonObject other = byThird(b, type, openId);
            if (other != null && other != u) throw new Err("该账号已绑定其他用户");
            u.getAsJsonObject("_third").add(type, o("open_id", openId, "nickname", r.has("nickname") ? r.p("nickname") : r.p("name")));
            r.msg("绑定成功");
            return o("type", type, "is_bind", "1");
        };
        b.on("user/bindOther/", bind);
        b.on("apiBing/", bind);
        b.on("user/unBindOther/", r -> {
            JsonObject u = r.user();
            String type = r.need("type", "缺少平台类型");
            if (!u.has("_third") || !u.getAsJsonObject("_third").has(type)) throw new Err("尚未绑定该平台");
            if (s(u, "_pwd").isEmpty() && u.getAsJsonObject("_third").size() == 1) throw new Err("请先绑定手机号再解绑");
            u.getAsJsonObject("_third").remove(type);
            r.msg("解绑成功");
            return o("type", type, "is_bind", "0");
        });

        // ---- settings
        b.on("user/feedback2/", r -> {
            JsonObject f = b.add("feedback", o("user_id", r.myId(), "type", r.p("type"), "content", r.need("content", "请填写反馈内容"),
                    "quest_type", r.p("quest_type"), "mobile", r.p("mobile")));
            b.notify(r.myId(), "感谢反馈", "我们已收到您的反馈：" + r.p("content"));
            r.msg("反馈成功，感谢您的支持");
            return o("id", s(f, "id"));
        });
        b.on("user/sysmssage/", r -> {
            String id = r.uid();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : newest(b.where("messages", x -> id.equals(s(x, "_to"))))) { put(m, "_read", "1"); l.add(pub(m)); }
            return r.page(l);
        });
        b.on("user/delSysmssage/", r -> {
            String id = r.uid(), t = r.need("created_time", "缺少消息时间");
            if (!b.t("messages").removeIf(x -> id.equals(s(x, "_to")) && t.equals(s(x, "created_time")))) throw new Err("消息不存在或已删除");
            r.msg("删除成功");
            return o("created_time", t);
        });
        b.on("user/version/", r -> {
            JsonObject v = b.seed.getAsJsonObject("version");
            boolean newer = compare(s(v, "name"), r.p("version")) > 0;
            r.msg(newer ? "发现新版本" : "已是最新版本");
            return o("new_version", newer ? s(v, "name") : r.p("version"), "new_version_intro", newer ? s(v, "intro") : "",
                    "new_download_url", newer ? s(v, "file") : "");
        });
        b.on("shequ/index/banner/", r -> {
            List<JsonObject> l = b.where("adverts", x -> "banner".equals(s(x, "type")));
            if (l.isEmpty()) throw new Err("暂无活动");
            JsonObject a = l.get((int) (System.currentTimeMillis() / 60000 % l.size()));
            return o("id", s(a, "id"), "purl", s(a, "img"), "img", s(a, "img"), "url", s(a, "url"), "title", s(a, "title"));
        });

        // ---- web login exchange: sets the web login and forwards to the page
        H exchange = r -> {
            String rawForward = r.raw.contains("forward=") ? r.raw.substring(r.raw.indexOf("forward=") + 8) : r.p("forward");
            String forward = rawForward;
            if (r.cmd.endsWith("baseurl/")) forward = new String(Base64.getMimeDecoder().decode(rawForward.replace(' ', '+').replace("%2B", "+").replace("%3D", "=").trim()), StandardCharsets.UTF_8);
            JsonObject u = r.user();
            if (forward.isEmpty()) throw new Err("缺少跳转地址");
            b.add("webLogins", o("user_id", s(u, "id"), "forward", forward));
            return new Redirect(forward, "dring_login=" + r.token() + "; Path=/");
        };
        b.on("user/exchange/token/", exchange);
        b.on("user/exchange/token/baseurl/", exchange);

        // ---- IM account and signature
        b.on("qqavc/getUserSig/", r -> {
            JsonObject u = b.need("users", r.need("userid", "缺少用户"), "用户");
            long time = System.currentTimeMillis() / 1000, valid = 180 * 24 * 3600;
            // laid out as the IM service's signatures: base64 of a JSON naming the identifier, app, issue time and validity
            JsonObject sig = o("TLS.identifier", s(u, "id"), "TLS.sdkappid", r.p("sdkappid"), "TLS.time", str(time), "TLS.expire", str(valid),
                    "TLS.sig", md5(s(u, "id") + "|" + r.p("sdkappid") + "|" + time + "|" + b.base));
            put(u, "_imSig", Base64.getEncoder().encodeToString(sig.toString().getBytes(StandardCharsets.UTF_8)));
            return o("sig", s(u, "_imSig"), "expire", str(time + valid), "identifier", s(u, "id"));
        });
        b.on("qqavc/importUser/", r -> {
            JsonObject u = b.need("users", r.need("userid", "缺少用户"), "用户");
            put(u, "_imImported", r.p("sdkappid"));
            return o("identifier", s(u, "id"), "nickname", s(u, "nickname"), "avatar", s(u, "avatar"));
        });
    }

    /** A new account with the defaults of a fresh registration, then the given fields. */
    static JsonObject newUser(Backend b, Object... kv) {
        JsonObject u = o("mobile", "", "email", "", "nickname", "", "realname", "", "avatar", "", "gender", "3", "birth", "", "sign", "",
                "loveStatusValue", "2", "isSuperDrz", "0", "is_said", "0", "points", "0", "veteran_num", "0", "love_coin", "100", "level", "1",
                "talent_level_name", "", "application_status", "0");
        for (int i = 0; i + 1 < kv.length; i += 2) put(u, (String) kv[i], kv[i + 1]);
        return b.add("users", u);
    }

    static String mobile(Req r) {
        String m = r.p("mobile");
        if (!m.matches("1\\d{10}")) throw new Err("请输入正确的手机号");
        return m;
    }

    static void password(String pwd, String confirm) {
        if (pwd.length() < 6) throw new Err("密码至少6位");
        if (!pwd.equals(confirm)) throw new Err("两次输入的密码不一致");
    }

    static String sms(Backend b, String mobile) {
        String code = String.valueOf(100000 + b.random.nextInt(900000));
        b.smsCodes.put(mobile, code);
        b.add("sms", o("mobile", mobile, "content", "您的验证码是" + code));
        System.out.println("短信 " + mobile + ": 验证码 " + code);
        return code;
    }

    /** Checks the code last sent to mobile; when used, it is spent. */
    static boolean checkCode(Backend b, String mobile, String code, boolean use) {
        String sent = b.smsCodes.get(mobile);
        if (sent == null || !sent.equals(code)) { if (use) throw new Err("验证码错误"); return false; }
        if (use) b.smsCodes.remove(mobile);
        return true;
    }

    static JsonObject byMobile(Backend b, String mobile) {
        if (mobile.isEmpty()) return null;
        for (JsonObject u : b.t("users")) if (mobile.equals(s(u, "mobile"))) return u;
        return null;
    }

    static JsonObject byInvite(Backend b, String code) {
        for (JsonObject u : b.t("users")) if (code.equalsIgnoreCase(s(u, "_invite"))) return u;
        return null;
    }

    static JsonObject byThird(Backend b, String type, String openId) {
        for (JsonObject u : b.t("users"))
            if (u.has("_third") && u.getAsJsonObject("_third").has(type) && openId.equals(s(u.getAsJsonObject("_third").getAsJsonObject(type), "open_id"))) return u;
        return null;
    }

    static JsonObject preset(Backend b, String id) {
        for (JsonElement e : b.seed.getAsJsonArray("markBgs")) if (id.equals(s(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        throw new Err("背景不存在");
    }

    /** Compares dotted version names numerically: "3.10.0" > "3.9.1". */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0", 0) - num(i < y.length ? y[i] : "0", 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
