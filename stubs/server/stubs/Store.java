// Stand-in for the database behind the app's MVPWS.asmx backend: one in-memory store read and written by stubs.Backend.
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public static class Teacher {
		public String id, phone, password, nickname, photo, code, weixin = "", out_phone = "", org_name = "";
		public int role = 1;
	}

	public static class Student {
		public String id, open_id, nickname, photo, teacher_id = "";
		public int beans; // earned: +2 per practice upload, +5 per 5-star homework
		public Set<String> daren_shown = new HashSet<String>(); // "f:yyyy-MM" / "l:yyyy-MM" celebrations already shown
	}

	public static class Group {
		public String id, teacher_id, h_type, create_date, remark, img_url, media_url = "", lesson_id = "";
		public List<String> images = new ArrayList<String>();
	}

	/** One homework row per student per group, or a practice record (group_id "", h_type 练习记录). */
	public static class Homework {
		public String id, group_id = "", teacher_id = "", student_id, h_type, create_date, remark = "", img_url = "",
				media_url = "", lesson_id = "", video_url = "", answer_text = "", answer_img = "", answer_audio = "",
				submit_date = "", star_date = "";
		public List<String> images = new ArrayList<String>();
		public int star;
		public boolean five_given, five_shown;
	}

	public static class Bbs {
		public String id, homework_id, teacher_id = "", student_id = "", nickname, photo, content, create_date, type,
				media_type = "", media_url = "";
	}

	/** Unread-comment message for to_id (a teacher or student id). */
	public static class Msg {
		public String to_id, homework_id, bbs_id, nickname, photo, content, create_date;
		public boolean read;
	}

	public static class Sample {
		public String id, teacher_id, title, remark, create_date, video_url;
		public List<String[]> bbs = new ArrayList<String[]>(); // {nickname, content}
		public int plays;
	}

	public static class Prize {
		public String id, teacher_id, name, img_url;
		public int score;
	}

	public static class Request {
		public String id, prize_id, student_id, op_time_student, op_time_teacher = "";
		public int status, cost; // status 0 pending, 1 granted; cost = prize score when requested
	}

	public static class Book {
		public String id, name, cover, author, type;
	}

	public static class Lesson {
		public String id, book_id, name, media_type, media_url;
		public List<String> img_url_list = new ArrayList<String>();
	}

	public static class Slider {
		public String img_url, web_url;
	}

	public static class Feedback {
		public String nickname, content, create_date;
	}

	public final List<Teacher> teachers = new ArrayList<Teacher>();
	public final List<Student> students = new ArrayList<Student>();
	public final List<Group> groups = new ArrayList<Group>();
	public final List<Homework> homework = new ArrayList<Homework>();
	public final List<Bbs> bbs = new ArrayList<Bbs>();
	public final List<Msg> msgs = new ArrayList<Msg>();
	public final List<Sample> samples = new ArrayList<Sample>();
	public final List<Prize> prizes = new ArrayList<Prize>();
	public final List<Request> requests = new ArrayList<Request>();
	public final List<Book> books = new ArrayList<Book>();
	public final List<Lesson> lessons = new ArrayList<Lesson>();
	public final List<Slider> sliders = new ArrayList<Slider>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	public final Map<String, String> vcodes = new HashMap<String, String>(); // phone -> last code sent

	private final Map<String, Integer> seq = new HashMap<String, Integer>();
	public final Random random = new Random();

	public synchronized String newId(String prefix) {
		Integer n = seq.get(prefix);
		n = n == null ? 1 : n + 1;
		seq.put(prefix, n);
		return prefix + n;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "yyyy-MM" of the month `back` months before this one. */
	public static String month(int back) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -back);
		return new SimpleDateFormat("yyyy-MM").format(c.getTime());
	}

	public Teacher addTeacher(String phone, String password, String nickname, String photo) {
		Teacher t = new Teacher();
		t.id = newId("t");
		t.phone = phone;
		t.password = password;
		t.nickname = nickname;
		t.photo = photo;
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++)
				sb.append(chars.charAt(random.nextInt(chars.length())));
			t.code = sb.toString();
		} while (teacherByCode(t.code) != null);
		teachers.add(t);
		return t;
	}

	public Student addStudent(String open_id, String nickname, String photo) {
		Student s = new Student();
		s.id = newId("s");
		s.open_id = open_id;
		s.nickname = nickname;
		s.photo = photo;
		students.add(s);
		return s;
	}

	public Teacher teacher(String id) {
		for (Teacher t : teachers)
			if (t.id.equals(id))
				return t;
		return null;
	}

	public Teacher teacherByPhone(String phone) {
		for (Teacher t : teachers)
			if (t.phone.equals(phone))
				return t;
		return null;
	}

	public Teacher teacherByCode(String code) {
		for (Teacher t : teachers)
			if (t.code.equalsIgnoreCase(code))
				return t;
		return null;
	}

	public Student student(String id) {
		for (Student s : students)
			if (s.id.equals(id))
				return s;
		return null;
	}

	public Student studentByOpenId(String open_id) {
		for (Student s : students)
			if (s.open_id.equals(open_id))
				return s;
		return null;
	}

	public Group group(String id) {
		for (Group g : groups)
			if (g.id.equals(id))
				return g;
		return null;
	}

	public Homework homework(String id) {
		for (Homework h : homework)
			if (h.id.equals(id))
				return h;
		return null;
	}

	public Sample sample(String id) {
		for (Sample s : samples)
			if (s.id.equals(id))
				return s;
		return null;
	}

	public Prize prize(String id) {
		for (Prize p : prizes)
			if (p.id.equals(id))
				return p;
		return null;
	}

	public Bbs bbs(String id) {
		for (Bbs b : bbs)
			if (b.id.equals(id))
				return b;
		return null;
	}

	public Request request(String id) {
		for (Request q : requests)
			if (q.id.equals(id))
				return q;
		return null;
	}

	public Lesson lesson(String id) {
		for (Lesson l : lessons)
			if (l.id.equals(id))
				return l;
		return null;
	}

	public Book book(String id) {
		for (Book b : books)
			if (b.id.equals(id))
				return b;
		return null;
	}

	/** Removes a homework row with its comments and messages. */
	public void removeHomework(Homework h) {
		homework.remove(h);
		bbs.removeIf(b -> b.homework_id.equals(h.id));
		msgs.removeIf(g -> g.homework_id.equals(h.id));
	}

	/** Loads slider.json and books.json from the stubs data folder. */
	public void load(File dir) throws Exception {
		JSONArray ja = new JSONArray(new String(Files.readAllBytes(new File(dir, "slider.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < ja.length(); i++) {
			Slider s = new Slider();
			s.img_url = ja.getJSONObject(i).getString("img_url");
			s.web_url = ja.getJSONObject(i).getString("web_url");
			sliders.add(s);
		}
		ja = new JSONArray(new String(Files.readAllBytes(new File(dir, "books.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jb = ja.getJSONObject(i);
			Book b = new Book();
			b.id = newId("b");
			b.name = jb.getString("name");
			b.cover = jb.getString("cover");
			b.author = jb.getString("author");
			b.type = jb.getString("type");
			books.add(b);
			JSONArray jl = jb.getJSONArray("lessons");
			for (int j = 0; j < jl.length(); j++) {
				JSONObject jo = jl.getJSONObject(j);
				Lesson l = new Lesson();
				l.id = newId("l");
				l.book_id = b.id;
				l.name = jo.getString("name");
				l.media_type = jo.getString("media_type");
				l.media_url = jo.getString("media_url");
				JSONArray imgs = jo.getJSONArray("img_url_list");
				for (int k = 0; k < imgs.length(); k++)
					l.img_url_list.add(imgs.getString(k));
				lessons.add(l);
			}
		}
	}
}
