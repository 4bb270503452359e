// Stand-in for the app's backend web service: answers POST /MVPWS.asmx/<method> (form-urlencoded) with one line of
// JSON {"code","msg","obj","page"} computed from the in-memory stubs.Store.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.Store.Bbs;
import stubs.Store.Book;
import stubs.Store.Feedback;
import stubs.Store.Group;
import stubs.Store.Homework;
import stubs.Store.Lesson;
import stubs.Store.Msg;
import stubs.Store.Prize;
import stubs.Store.Request;
import stubs.Store.Sample;
import stubs.Store.Slider;
import stubs.Store.Student;
import stubs.Store.Teacher;

public class Backend {
	private static final String PATH = "/MVPWS.asmx/";
	private static final String PRACTICE = "练习记录";

	public final Store store = new Store();

	/** Starts on 127.0.0.1:port (0 = any free port); data files come from -Dstubs.data (default stubs/data). */
	public static Backend start(int port) throws IOException {
		final Backend b = new Backend();
		File dir = new File(System.getProperty("stubs.data", "stubs/data"));
		try {
			b.store.load(dir);
		} catch (Exception e) {
			throw new IOException("cannot load " + dir.getAbsolutePath(), e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				b.handle(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return b;
	}

	public String lastVcode(String phone) {
		synchronized (store) {
			return store.vcodes.get(phone);
		}
	}

	/** A refused call: code 1 with this msg. */
	static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	static class Reply {
		int code;
		String msg = "";
		Object obj = "";
		int total, pageCount, pageNo;
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring(PATH.length());
		Reply r = new Reply();
		try {
			Map<String, String> p = new HashMap<String, String>();
			String q = ex.getRequestURI().getRawQuery();
			for (String s : ((q == null ? "" : q) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).split("&")) {
				int i = s.indexOf('=');
				if (s.length() > 0)
					p.put(URLDecoder.decode(i < 0 ? s : s.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(s.substring(i + 1), "UTF-8"));
			}
			synchronized (store) {
				call(method, p, r);
			}
		} catch (Exception e) {
			r = new Reply();
			r.code = 1;
			r.msg = e instanceof Fail ? e.getMessage() : "服务器错误: " + e;
		}
		byte[] out = json(r).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** One line; non-ASCII escaped as \\uXXXX so the reply reads the same under any client charset. */
	private static String json(Reply r) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("code", r.code);
			jo.put("msg", r.msg);
			jo.put("obj", r.obj);
			JSONObject page = new JSONObject();
			page.put("total_count", r.total);
			page.put("page_count", r.pageCount);
			page.put("page_no", r.pageNo);
			jo.put("page", page);
			String s = jo.toString();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c < 0x80)
					sb.append(c);
				else
					sb.append(String.format("\\u%04x", (int) c));
			}
			return sb.toString();
		} catch (Exception e) {
			return "{\"code\":1,\"msg\":\"json\",\"obj\":\"\"}";
		}
	}

	private void call(String m, Map<String, String> p, Reply r) throws Exception {
		Store st = store;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		switch (m) {
		// ---------- accounts
		case "send_vcode": {
			String phone = s(p, "phone");
			boolean known = st.teacherByPhone(phone) != null;
			if (num(p, "type") == 0 && known)
				throw new Fail("该手机号已注册");
			if (num(p, "type") == 1 && !known)
				throw new Fail("该手机号未注册");
			st.vcodes.put(phone, String.valueOf(1000 + st.random.nextInt(9000)));
			r.obj = "验证码已发送";
			return;
		}
		case "teacher_register": {
			String phone = s(p, "phone");
			if (st.teacherByPhone(phone) != null)
				throw new Fail("该手机号已注册");
			checkVcode(phone, s(p, "vcode"));
			st.addTeacher(phone, s(p, "password"), s(p, "nickname"), s(p, "photo"));
			st.vcodes.remove(phone);
			r.obj = 0;
			return;
		}
		case "teacher_reset_password": {
			Teacher t = need(st.teacherByPhone(s(p, "phone")), "该手机号未注册");
			checkVcode(t.phone, s(p, "vcode"));
			t.password = s(p, "password");
			st.vcodes.remove(t.phone);
			r.obj = 0;
			return;
		}
		case "teacher_login": {
			Teacher t = need(st.teacherByPhone(s(p, "phone")), "用户不存在");
			if (!t.password.equals(s(p, "password")))
				throw new Fail("密码错误");
			r.obj = user(t);
			return;
		}
		case "student_login":
			r.obj = user(need(st.studentByOpenId(s(p, "open_id")), "用户不存在"));
			return;
		case "teacher_getinfo_v4": {
			Teacher t = teacher(p);
			JSONObject jo = new JSONObject();
			jo.put("weixin", t.weixin);
			jo.put("phone", t.out_phone);
			jo.put("org_name", t.org_name);
			r.obj = jo;
			return;
		}
		case "teacher_update_v4": {
			Teacher t = teacher(p);
			t.nickname = s(p, "nickname");
			t.photo = s(p, "photo");
			t.weixin = s(p, "weixin");
			t.out_phone = s(p, "phone");
			t.org_name = s(p, "org_name");
			r.obj = 0;
			return;
		}
		case "student_update": {
			Student s = st.studentByOpenId(s(p, "open_id"));
			if (s == null)
				s = st.addStudent(s(p, "open_id"), s(p, "nickname"), s(p, "photo"));
			s.nickname = s(p, "nickname");
			s.photo = s(p, "photo");
			r.obj = user(s);
			return;
		}
		case "student_bind_teacher": {
			Student s = student(p);
			s.teacher_id = need(st.teacherByCode(s(p, "code")), "邀请码错误").id;
			r.obj = 0;
			return;
		}
		case "teacher_get_students_v2": {
			String tid = teacher(p).id;
			for (Student s : st.students)
				if (s.teacher_id.equals(tid)) {
					JSONObject jo = new JSONObject();
					jo.put("id", s.id);
					jo.put("nickname", s.nickname);
					jo.put("photo", s.photo);
					rows.add(jo);
				}
			break;
		}
		// ---------- homework and groups
		case "teacher_add_homework2": {
			String url = s(p, "homework_url");
			List<String> imgs = new ArrayList<String>();
			if (!"听奏".equals(s(p, "h_type")))
				imgs.add(url);
			r.obj = addGroup(p, s(p, "h_type"), url, imgs, "", "");
			return;
		}
		case "teacher_add_homework3":
		case "teacher_add_homework4": {
			List<String> imgs = split(s(p, "homework_urls"));
			r.obj = addGroup(p, s(p, "h_type"), imgs.isEmpty() ? "" : imgs.get(0), imgs, s(p, "media_url"), "");
			return;
		}
		case "teacher_add_homework_shichang":
		case "teacher_add_homework_banzou": {
			Lesson l = need(st.lesson(s(p, "lesson_id")), "课程不存在");
			String img = l.img_url_list.isEmpty() ? st.book(l.book_id).cover : l.img_url_list.get(0);
			r.obj = addGroup(p, m.endsWith("shichang") ? "视唱" : "伴奏", img, l.img_url_list, "", l.id);
			return;
		}
		case "teacher_get_homework_group_paged": {
			String tid = teacher(p).id;
			for (Group g : newest(st.groups))
				if (g.teacher_id.equals(tid))
					rows.add(group(g));
			break;
		}
		case "teacher_delete_homework_group": {
			Group g = need(st.group(s(p, "homework_group_id")), "作业不存在");
			if (!g.teacher_id.equals(s(p, "teacher_id")))
				throw new Fail("无权删除");
			st.groups.remove(g);
			for (Homework h : new ArrayList<Homework>(st.homework))
				if (h.group_id.equals(g.id))
					st.removeHomework(h);
			r.obj = g.id;
			return;
		}
		case "teacher_get_homework_by_group":
			for (Homework h : st.homework)
				if (h.group_id.equals(s(p, "group_id")))
					rows.add(hw(h));
			break;
		case "group_get_imgs":
			imgs(need(st.group(s(p, "group_id")), "作业不存在").images, rows);
			break;
		case "homework_get_imgs":
			imgs(homework(p).images, rows);
			break;
		case "homework_get_detail":
		case "homework_get_detail4":
			r.obj = hw(homework(p));
			return;
		case "student_get_homework_paged": {
			String sid = student(p).id;
			for (Homework h : newest(st.homework))
				if (h.student_id.equals(sid))
					rows.add(hw(h));
			break;
		}
		case "teacher_get_homework_done_v2_paged": {
			String tid = teacher(p).id;
			List<Homework> done = new ArrayList<Homework>();
			for (Homework h : newest(st.homework))
				if (h.teacher_id.equals(tid) && !h.group_id.isEmpty() && submitted(h) && h.star == 0 && !teacherCommented(h))
					done.add(h);
			// Latest submission first; the sort is stable, so ties stay newest first.
			done.sort((a, b) -> b.submit_date.compareTo(a.submit_date));
			for (Homework h : done)
				rows.add(hw(h));
			break;
		}
		case "teacher_get_practice_v2_paged": {
			String tid = teacher(p).id;
			for (Homework h : newest(st.homework)) {
				Student s = st.student(h.student_id);
				if (PRACTICE.equals(h.h_type) && s != null && s.teacher_id.equals(tid))
					rows.add(hw(h));
			}
			break;
		}
		case "teacher_delete_homework": {
			Homework h = homework(p);
			st.removeHomework(h);
			r.obj = h.id;
			return;
		}
		case "student_delete_homework": {
			Homework h = own(p);
			if (PRACTICE.equals(h.h_type))
				st.removeHomework(h);
			else {
				h.video_url = "";
				h.answer_text = "";
				h.answer_img = "";
				h.answer_audio = "";
				h.submit_date = "";
			}
			r.obj = h.id;
			return;
		}
		// ---------- submissions
		case "student_up_homework": {
			Homework h = own(p);
			h.video_url = s(p, "video_url");
			h.submit_date = Store.now();
			r.obj = hw(h);
			return;
		}
		case "student_up_lianer": {
			Homework h = own(p);
			h.answer_text = s(p, "answer_text");
			h.answer_img = s(p, "answer_img");
			h.answer_audio = s(p, "answer_audio");
			h.submit_date = Store.now();
			r.obj = hw(h);
			return;
		}
		case "student_up_exercise": {
			Student s = student(p);
			Homework h = new Homework();
			h.id = st.newId("h");
			h.teacher_id = s.teacher_id;
			h.student_id = s.id;
			h.h_type = PRACTICE;
			h.create_date = h.submit_date = Store.now();
			h.video_url = s(p, "video_url");
			st.homework.add(h);
			s.beans += 2;
			r.obj = hw(h);
			return;
		}
		// ---------- stars
		case "teacher_gavestarto_homework": {
			Homework h = homework(p);
			h.star = num(p, "star_count");
			if (h.star == 5 && !h.five_given) {
				h.five_given = true;
				h.star_date = Store.now();
				Student s = st.student(h.student_id);
				if (s != null)
					s.beans += 5;
			}
			r.obj = h.id;
			return;
		}
		case "student_getfivestar_homework": {
			String sid = student(p).id;
			for (Homework h : st.homework)
				if (h.student_id.equals(sid) && h.star == 5 && !h.five_shown) {
					h.five_shown = true;
					rows.add(hw(h));
				}
			break;
		}
		// ---------- board / comments
		case "homework_get_bbs":
		case "homework_get_bbs4":
			for (Bbs b : st.bbs)
				if (b.homework_id.equals(s(p, "homework_id")))
					rows.add(bbs(b));
			break;
		case "teacher_add_bbs":
		case "teacher_add_bbs4":
			r.obj = addBbs(p, s(p, "teacher_id"), s(p, "media_type"), s(p, "media_url"));
			return;
		case "student_add_bbs":
		case "student_add_bbs4":
			r.obj = addBbs(p, s(p, "student_id"), s(p, "media_type"), s(p, "media_url"));
			return;
		case "teacher_add_bbs2": {
			String v = s(p, "video_url");
			r.obj = addBbs(p, s(p, "teacher_id"), v.isEmpty() ? "" : "V", v);
			return;
		}
		case "teacher_delete_bbs":
		case "student_delete_bbs": {
			Bbs b = need(st.bbs(s(p, "bbs_id")), "评论不存在");
			String uid = s(p, m.startsWith("teacher") ? "teacher_id" : "student_id");
			if (!uid.equals(b.teacher_id) && !uid.equals(b.student_id))
				throw new Fail("只能删除自己的评论");
			st.bbs.remove(b);
			st.msgs.removeIf(g -> b.id.equals(g.bbs_id));
			r.obj = b.id;
			return;
		}
		case "teacher_get_bbsvideo": {
			String tid = s(p, "teacher_id");
			Set<String> seen = new HashSet<String>();
			for (Bbs b : newest(st.bbs)) {
				if (b.teacher_id.equals(tid) && "V".equals(b.media_type) && seen.add(b.media_url)) {
					JSONObject jo = new JSONObject();
					jo.put("name", b.media_url.substring(b.media_url.lastIndexOf('/') + 1));
					jo.put("video_url", b.media_url);
					jo.put("add_time", b.create_date);
					rows.add(jo);
				}
			}
			break;
		}
		// ---------- messages
		case "teacher_get_unread_msg_count":
		case "student_get_unread_msg_count":
		case "teacher_get_unread_msg_list":
		case "student_get_unread_msg_list":
		case "teacher_set_msg_read":
		case "student_set_msg_read": {
			String uid = s(p, m.startsWith("teacher") ? "teacher_id" : "student_id");
			int n = 0;
			for (Msg g : newest(st.msgs)) {
				if (!g.to_id.equals(uid) || g.read)
					continue;
				if (m.endsWith("set_msg_read")) {
					if (!g.homework_id.equals(s(p, "homework_id")))
						continue;
					g.read = true;
				}
				n++;
				JSONObject jo = new JSONObject();
				jo.put("nickname", g.nickname);
				jo.put("photo", g.photo);
				jo.put("content", g.content);
				jo.put("create_date", g.create_date);
				jo.put("homework_id", g.homework_id);
				rows.add(jo);
			}
			if (!m.endsWith("msg_list")) {
				r.obj = n;
				return;
			}
			break;
		}
		// ---------- samples
		case "teacher_add_sample": {
			Sample sm = new Sample();
			sm.id = st.newId("m");
			sm.teacher_id = teacher(p).id;
			sm.title = s(p, "title");
			sm.remark = s(p, "remark");
			sm.video_url = s(p, "sample_url");
			sm.create_date = Store.now();
			st.samples.add(sm);
			r.obj = sm.id;
			return;
		}
		case "teacher_get_sample_v2_paged":
		case "student_get_sample_v2":
		case "teacher_search_sample":
		case "student_search_sample": {
			String tid = m.startsWith("teacher") ? teacher(p).id : student(p).teacher_id;
			String key = s(p, "key");
			for (Sample sm : newest(st.samples))
				if (sm.teacher_id.equals(tid) && (sm.title.contains(key) || sm.remark.contains(key)))
					rows.add(sample(sm));
			break;
		}
		case "teacher_delete_sample": {
			Sample sm = need(st.sample(s(p, "sample_id")), "课堂不存在");
			if (!sm.teacher_id.equals(s(p, "teacher_id")))
				throw new Fail("无权删除");
			st.samples.remove(sm);
			r.obj = sm.id;
			return;
		}
		case "teacher_add_bbs_sample":
		case "student_add_bbs_sample": {
			Sample sm = need(st.sample(s(p, "sample_id")), "课堂不存在");
			String name = m.startsWith("teacher") ? teacher(p).nickname : student(p).nickname;
			sm.bbs.add(new String[] { name, s(p, "content") });
			r.obj = sm.id;
			return;
		}
		case "sample_play_log": {
			Sample sm = need(st.sample(s(p, "sample_id")), "课堂不存在");
			sm.plays++;
			r.obj = String.valueOf(sm.plays);
			return;
		}
		// ---------- prizes and beans
		case "teacher_add_prize": {
			Prize z = new Prize();
			z.id = st.newId("p");
			z.teacher_id = teacher(p).id;
			z.img_url = s(p, "img_url");
			z.name = s(p, "name");
			z.score = num(p, "score");
			st.prizes.add(z);
			r.obj = 0;
			return;
		}
		case "teacher_update_prize": {
			Prize z = need(st.prize(s(p, "prize_id")), "奖品不存在");
			z.score = num(p, "score");
			z.img_url = s(p, "img_url");
			z.name = s(p, "name");
			r.obj = 0;
			return;
		}
		case "teacher_get_prize_list":
		case "student_get_prize_list_v2": {
			Student s = m.startsWith("student") ? student(p) : null;
			String tid = s != null ? s.teacher_id : teacher(p).id;
			for (Prize z : st.prizes)
				if (z.teacher_id.equals(tid)) {
					JSONObject jo = new JSONObject();
					jo.put("id", z.id);
					jo.put("img_url", z.img_url);
					jo.put("name", z.name);
					jo.put("score", z.score);
					if (s != null) {
						int status = 0;
						for (Request q : st.requests)
							if (q.prize_id.equals(z.id) && q.student_id.equals(s.id))
								status = q.status + 1;
						jo.put("status", status);
						jo.put("b_request", status == 1);
					}
					rows.add(jo);
				}
			break;
		}
		case "student_request_prize_v2": {
			Student s = student(p);
			Prize z = need(st.prize(s(p, "prize_id")), "奖品不存在");
			for (Request q : st.requests)
				if (q.prize_id.equals(z.id) && q.student_id.equals(s.id) && q.status == 0)
					throw new Fail("已经申请兑换该奖品");
			if (balance(s, true) < z.score)
				throw new Fail("乐豆不足");
			Request q = new Request();
			q.id = st.newId("r");
			q.prize_id = z.id;
			q.student_id = s.id;
			q.cost = z.score;
			q.op_time_student = Store.now();
			st.requests.add(q);
			r.obj = q.id;
			return;
		}
		case "teacher_get_requestprize_list_all_v2": {
			String tid = teacher(p).id;
			for (Request q : newest(st.requests)) {
				Prize z = st.prize(q.prize_id);
				Student s = st.student(q.student_id);
				if (z == null || s == null || !z.teacher_id.equals(tid))
					continue;
				JSONObject jo = new JSONObject();
				jo.put("id", q.id);
				jo.put("student_id", s.id);
				jo.put("nickname", s.nickname);
				jo.put("photo", s.photo);
				jo.put("score", balance(s, false));
				jo.put("prize_score", q.cost);
				jo.put("prize_img", z.img_url);
				jo.put("status", q.status);
				jo.put("op_time_student", q.op_time_student);
				jo.put("op_time_teacher", q.op_time_teacher);
				rows.add(jo);
			}
			break;
		}
		case "teacher_apply_prize": {
			Request q = need(st.request(s(p, "requestprize_id")), "申请不存在");
			q.status = 1;
			q.op_time_teacher = Store.now();
			r.obj = q.id;
			return;
		}
		case "student_get_score1":
			r.obj = balance(student(p), true);
			return;
		// ---------- billboard / daren
		case "teacher_get_billboard":
		case "student_get_billboard": {
			List<Student> peers = m.startsWith("teacher") ? peersOf(teacher(p).id, null) : peersOf(student(p).teacher_id, student(p));
			List<Student> ranked = new ArrayList<Student>(peers);
			ranked.sort((a, b) -> b.beans - a.beans);
			String cur = Store.month(0), last = Store.month(1), year = cur.substring(0, 4);
			for (int i = 0; i < ranked.size(); i++) {
				Student s = ranked.get(i);
				JSONObject jo = new JSONObject();
				jo.put("student_id", s.id);
				jo.put("nickname", s.nickname);
				jo.put("photo", s.photo);
				jo.put("no", i + 1);
				jo.put("score", s.beans);
				jo.put("this_month_zuoye_count", count(s, 'z', cur));
				jo.put("this_month_lianxi_count", count(s, 'l', cur));
				jo.put("this_month_fivestar_count", count(s, 'f', cur));
				jo.put("this_year_zuoye_count", count(s, 'z', year));
				jo.put("this_year_lianxi_count", count(s, 'l', year));
				jo.put("this_year_fivestar_count", count(s, 'f', year));
				jo.put("last_month_fivestar_count_top1", top1(s, 'f', last));
				jo.put("last_month_lianqin_count_top1", top1(s, 'l', last));
				rows.add(jo);
			}
			break;
		}
		case "student_get_daren_info": {
			Student s = student(p);
			JSONObject jo = new JSONObject();
			jo.put("nickname", s.nickname);
			jo.put("video_thumb_as_photo", s.photo);
			jo.put("total_zuoye_count", count(s, 'z', ""));
			jo.put("total_lianxi_count", count(s, 'l', ""));
			jo.put("total_fivestar_count", count(s, 'f', ""));
			int ft = 0, lt = 0;
			for (int b = 1; b <= 12; b++) {
				ft += top1(s, 'f', Store.month(b)) ? 1 : 0;
				lt += top1(s, 'l', Store.month(b)) ? 1 : 0;
			}
			jo.put("fivestar_top1_count", ft);
			jo.put("lianqin_top1_count", lt);
			jo.put("last_month_fivestar_count_top1", top1(s, 'f', Store.month(1)));
			jo.put("last_month_lianqin_count_top1", top1(s, 'l', Store.month(1)));
			List<Homework> media = new ArrayList<Homework>();
			for (Homework h : newest(st.homework))
				if (h.student_id.equals(s.id) && h.video_url.endsWith(".mp4"))
					media.add(h);
			media.sort((a, b) -> b.star - a.star);
			JSONArray top4 = new JSONArray();
			for (int i = 0; i < media.size() && i < 4; i++) {
				Homework h = media.get(i);
				JSONObject t = new JSONObject();
				t.put("type", h.h_type);
				t.put("media_url", h.video_url);
				t.put("cover_url", h.video_url + "?vframe/jpg/offset/1");
				t.put("homework_id", h.id);
				top4.put(t);
			}
			jo.put("media_top4_list", top4);
			JSONArray five = new JSONArray();
			for (int b = 0; b < 12; b++) {
				String mo = Store.month(b);
				int c = count(s, 'f', mo);
				if (c > 0) {
					JSONObject f = new JSONObject();
					f.put("year", Integer.parseInt(mo.substring(0, 4)));
					f.put("month", Integer.parseInt(mo.substring(5, 7)));
					f.put("count", c);
					five.put(f);
				}
			}
			jo.put("fivestar_list", five);
			r.obj = jo;
			return;
		}
		case "student_get_lastmonth_daren_status": {
			Student s = student(p);
			String last = Store.month(1);
			boolean f = top1(s, 'f', last) && s.daren_shown.add("f:" + last);
			boolean l = top1(s, 'l', last) && s.daren_shown.add("l:" + last);
			JSONObject jo = new JSONObject();
			jo.put("is_lastmonth_fivestar_daren_and_not_play", f);
			jo.put("is_lastmonth_lianqin_daren_and_not_play", l);
			r.obj = jo;
			return;
		}
		// ---------- books and lessons
		case "get_book_list":
			for (Book b : st.books)
				if (b.type.equals(s(p, "type"))) {
					JSONObject jo = new JSONObject();
					jo.put("id", b.id);
					jo.put("name", b.name);
					jo.put("cover", b.cover);
					jo.put("author", b.author);
					rows.add(jo);
				}
			break;
		case "get_lesson_list":
			for (Lesson l : st.lessons)
				if (l.book_id.equals(s(p, "book_id"))) {
					JSONObject jo = new JSONObject();
					jo.put("id", l.id);
					jo.put("name", l.name);
					rows.add(jo);
				}
			break;
		case "get_lesson_detail": {
			Lesson l = need(st.lesson(s(p, "lesson_id")), "课程不存在");
			JSONObject jo = new JSONObject();
			jo.put("id", l.id);
			jo.put("name", l.name);
			jo.put("media_type", l.media_type);
			jo.put("media_url", l.media_url);
			jo.put("img_url_list", new JSONArray(l.img_url_list));
			r.obj = jo;
			return;
		}
		// ---------- upload tokens
		case "qiniu_get_token":
			r.obj = MediaHost.newToken(null);
			return;
		case "qiniu_get_token_compress":
			r.obj = MediaHost.newToken(s(p, "key"));
			return;
		// ---------- misc
		case "slider_get_list":
			for (Slider sl : st.sliders) {
				JSONObject jo = new JSONObject();
				jo.put("img_url", sl.img_url);
				jo.put("web_url", sl.web_url);
				rows.add(jo);
			}
			break;
		case "story_get_randomid":
			r.obj = String.valueOf(1 + st.random.nextInt(100));
			return;
		case "jubao_add": {
			Feedback f = new Feedback();
			f.nickname = s(p, "nickname");
			f.content = s(p, "content");
			f.create_date = Store.now();
			st.feedback.add(f);
			r.obj = "感谢您的反馈";
			return;
		}
		default:
			throw new Fail("未知方法: " + m);
		}
		// list reply, paged by start_index/count when given
		int start = p.containsKey("start_index") ? num(p, "start_index") : 0;
		int count = p.containsKey("count") ? num(p, "count") : 0;
		JSONArray ja = new JSONArray();
		for (int i = start; i < rows.size() && (count <= 0 || i < start + count); i++)
			ja.put(rows.get(i));
		r.obj = ja;
		r.total = rows.size();
		r.pageCount = count > 0 ? (rows.size() + count - 1) / count : 1;
		r.pageNo = count > 0 ? start / count + 1 : 1;
	}

	// ---------- params and lookups

	private static String s(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(s(p, k).trim());
		} catch (NumberFormatException e) {
			throw new Fail("参数错误: " + k);
		}
	}

	/** A copy of list, newest first: the store keeps rows in the order they were added. */
	private static <T> List<T> newest(List<T> list) {
		List<T> r = new ArrayList<T>(list);
		Collections.reverse(r);
		return r;
	}

	private static <T> T need(T x, String msg) {
		if (x == null)
			throw new Fail(msg);
		return x;
	}

	private static List<String> split(String list) {
		List<String> out = new ArrayList<String>();
		for (String x : list.split(","))
			if (x.trim().length() > 0)
				out.add(x.trim());
		return out;
	}

	private Teacher teacher(Map<String, String> p) {
		return need(store.teacher(s(p, "teacher_id")), "老师不存在");
	}

	private Student student(Map<String, String> p) {
		return need(store.student(s(p, "student_id")), "学生不存在");
	}

	private Homework homework(Map<String, String> p) {
		return need(store.homework(s(p, "homework_id")), "作业不存在");
	}

	/** The homework, which must belong to the calling student. */
	private Homework own(Map<String, String> p) {
		Homework h = homework(p);
		if (!h.student_id.equals(s(p, "student_id")))
			throw new Fail("不是你的作业");
		return h;
	}

	private void checkVcode(String phone, String vcode) {
		String v = store.vcodes.get(phone);
		if (v == null || !v.equals(vcode.trim()))
			throw new Fail("验证码错误");
	}

	// ---------- state rules

	private String addGroup(Map<String, String> p, String h_type, String img_url, List<String> images, String media_url, String lesson_id) {
		Teacher t = teacher(p);
		List<Student> to = new ArrayList<Student>();
		for (String id : split(s(p, "student_ids")))
			to.add(need(store.student(id), "学生不存在: " + id));
		Group g = new Group();
		g.id = store.newId("g");
		g.teacher_id = t.id;
		g.h_type = h_type;
		g.create_date = Store.now();
		g.remark = s(p, "remark");
		g.img_url = img_url;
		g.images.addAll(images);
		g.media_url = media_url;
		g.lesson_id = lesson_id;
		store.groups.add(g);
		for (Student s : to) {
			Homework h = new Homework();
			h.id = store.newId("h");
			h.group_id = g.id;
			h.teacher_id = t.id;
			h.student_id = s.id;
			h.h_type = h_type;
			h.create_date = g.create_date;
			h.remark = g.remark;
			h.img_url = img_url;
			h.images.addAll(images);
			h.media_url = media_url;
			h.lesson_id = lesson_id;
			store.homework.add(h);
		}
		return g.id;
	}

	private JSONObject addBbs(Map<String, String> p, String uid, String media_type, String media_url) throws Exception {
		Homework h = homework(p);
		Teacher t = store.teacher(uid);
		Student s = t == null ? store.student(uid) : null;
		if (t == null && s == null)
			throw new Fail("用户不存在");
		Bbs b = new Bbs();
		b.id = store.newId("c");
		b.homework_id = h.id;
		b.teacher_id = t != null ? t.id : "";
		b.student_id = s != null ? s.id : "";
		b.nickname = t != null ? t.nickname : s.nickname;
		b.photo = t != null ? t.photo : s.photo;
		b.content = s(p, "content");
		b.create_date = Store.now();
		b.type = t != null ? "老师" : "学生";
		b.media_type = media_type;
		b.media_url = media_url;
		store.bbs.add(b);
		String to = h.student_id;
		if (t == null) {
			Student owner = store.student(h.student_id);
			to = h.teacher_id.isEmpty() && owner != null ? owner.teacher_id : h.teacher_id;
		}
		if (!to.isEmpty()) {
			Msg g = new Msg();
			g.to_id = to;
			g.homework_id = h.id;
			g.bbs_id = b.id;
			g.nickname = b.nickname;
			g.photo = b.photo;
			g.content = plain(b.content);
			if (g.content.isEmpty())
				g.content = "I".equals(media_type) ? "[图片]" : "V".equals(media_type) ? "[视频]" : "";
			g.create_date = b.create_date;
			store.msgs.add(g);
		}
		return bbs(b);
	}

	/** Comment text as a reader sees it: "LLTT"+Base64 decoded, else as sent. */
	private static String plain(String content) {
		if (!content.startsWith("LLTT"))
			return content;
		try {
			return new String(Base64.getMimeDecoder().decode(content.substring(4)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return content;
		}
	}

	private static boolean submitted(Homework h) {
		return h.video_url.length() > 10 || h.answer_audio.length() > 10 || h.answer_img.length() > 10 || h.answer_text.length() > 0;
	}

	private boolean teacherCommented(Homework h) {
		for (Bbs b : store.bbs)
			if (b.homework_id.equals(h.id) && !b.teacher_id.isEmpty())
				return true;
		return false;
	}

	/** Earned beans minus requested prize costs: pending and granted (withPending) or granted only. */
	private int balance(Student s, boolean withPending) {
		int n = s.beans;
		for (Request q : store.requests)
			if (q.student_id.equals(s.id) && (withPending || q.status == 1))
				n -= q.cost;
		return n;
	}

	private List<Student> peersOf(String teacher_id, Student self) {
		List<Student> out = new ArrayList<Student>();
		if (teacher_id.isEmpty()) {
			if (self != null)
				out.add(self);
			return out;
		}
		for (Student s : store.students)
			if (s.teacher_id.equals(teacher_id))
				out.add(s);
		return out;
	}

	/** Count for a date prefix ("" = all): z submitted homework, l practice records, f five-star homework. */
	private int count(Student s, char kind, String prefix) {
		int n = 0;
		for (Homework h : store.homework) {
			if (!h.student_id.equals(s.id))
				continue;
			if (kind == 'z' && !PRACTICE.equals(h.h_type) && submitted(h) && h.submit_date.startsWith(prefix))
				n++;
			else if (kind == 'l' && PRACTICE.equals(h.h_type) && h.create_date.startsWith(prefix))
				n++;
			else if (kind == 'f' && h.star == 5 && h.star_date.startsWith(prefix))
				n++;
		}
		return n;
	}

	/** Highest non-zero count among the students of the same teacher (ties all count). */
	private boolean top1(Student s, char kind, String month) {
		int c = count(s, kind, month);
		if (c == 0)
			return false;
		for (Student o : peersOf(s.teacher_id, s))
			if (count(o, kind, month) > c)
				return false;
		return true;
	}

	// ---------- JSON shapes

	private JSONObject user(Object u) throws Exception {
		JSONObject jo = new JSONObject();
		if (u instanceof Teacher) {
			Teacher t = (Teacher) u;
			jo.put("id", t.id);
			jo.put("code", t.code);
			jo.put("nickname", t.nickname);
			jo.put("phone", t.phone);
			jo.put("photo", t.photo);
			jo.put("role", t.role);
			jo.put("teacher_name", "");
		} else if (u instanceof Student) {
			Student s = (Student) u;
			Teacher t = store.teacher(s.teacher_id);
			jo.put("id", s.id);
			jo.put("code", "");
			jo.put("nickname", s.nickname);
			jo.put("phone", "");
			jo.put("photo", s.photo);
			jo.put("role", 0);
			jo.put("teacher_name", t == null ? "" : t.nickname);
		}
		return jo;
	}

	private JSONObject hw(Homework h) throws Exception {
		int n = 0;
		for (Bbs b : store.bbs)
			if (b.homework_id.equals(h.id))
				n++;
		JSONObject jo = new JSONObject();
		jo.put("id", h.id);
		jo.put("h_type", h.h_type);
		jo.put("create_date", h.create_date);
		jo.put("remark", h.remark);
		jo.put("img_url", h.img_url);
		jo.put("img_list", new JSONArray(h.images));
		jo.put("media_url", h.media_url);
		jo.put("lesson_id", h.lesson_id);
		jo.put("video_url", h.video_url);
		jo.put("answer_text", h.answer_text);
		jo.put("answer_img", h.answer_img);
		jo.put("answer_audio", h.answer_audio);
		jo.put("star", h.star);
		jo.put("bbs_count", n);
		jo.put("student", user(store.student(h.student_id)));
		return jo;
	}

	private JSONObject group(Group g) throws Exception {
		int all = 0, submit = 0, noBbs = 0;
		for (Homework h : store.homework)
			if (h.group_id.equals(g.id)) {
				all++;
				if (submitted(h)) {
					submit++;
					if (!teacherCommented(h))
						noBbs++;
				}
			}
		JSONObject jo = new JSONObject();
		jo.put("group_id", g.id);
		jo.put("h_type", g.h_type);
		jo.put("create_date", g.create_date);
		jo.put("remark", g.remark);
		jo.put("img_url", g.img_url);
		jo.put("count_no_bbs", noBbs);
		jo.put("count_submit", submit);
		jo.put("count_all", all);
		return jo;
	}

	private static void imgs(List<String> images, List<JSONObject> rows) throws Exception {
		for (int i = 0; i < images.size(); i++) {
			JSONObject jo = new JSONObject();
			jo.put("img_url", images.get(i));
			jo.put("img_index", i);
			rows.add(jo);
		}
	}

	private static JSONObject bbs(Bbs b) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", b.id);
		jo.put("teacher_id", b.teacher_id);
		jo.put("student_id", b.student_id);
		jo.put("nickname", b.nickname);
		jo.put("photo", b.photo);
		jo.put("content", b.content);
		jo.put("create_date", b.create_date);
		jo.put("type", b.type);
		jo.put("media_type", b.media_type);
		jo.put("media_url", b.media_url);
		return jo;
	}

	private JSONObject sample(Sample sm) throws Exception {
		Teacher t = store.teacher(sm.teacher_id);
		JSONObject jo = new JSONObject();
		jo.put("id", sm.id);
		jo.put("title", sm.title);
		jo.put("remark", sm.remark);
		jo.put("create_date", sm.create_date);
		jo.put("video_url", sm.video_url);
		jo.put("teacher_name", t == null ? "" : t.nickname);
		jo.put("teacher_photo", t == null ? "" : t.photo);
		JSONArray ja = new JSONArray();
		for (String[] c : sm.bbs) {
			JSONObject b = new JSONObject();
			b.put("nickname", c[0]);
			b.put("content", c[1]);
			ja.put(b);
		}
		jo.put("bbs_list", ja);
		return jo;
	}
}
