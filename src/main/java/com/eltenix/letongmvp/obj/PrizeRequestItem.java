/*
 * Parses one JSON object into identifying strings, two operation times, two scores and a status.
 * Absent strings become "" and absent ints become 0.
 */
package com.eltenix.letongmvp.obj;

import com.eltenix.letongmvp.net.IJsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizeRequestItem implements IJsonParse {
	public String id;
	public String nickname;
	public String photo;
	public String op_time_student;
	public String op_time_teacher;
	public int score;
	public int prize_score;
	public int status;
	public String prize_img;
	public String student_id;

	@Override
	public void Parse(String jsonStr) throws JSONException {
		JSONObject jo = new JSONObject(jsonStr);

		id = jo.has("id") ? jo.getString("id") : "";
		nickname = jo.has("nickname") ? jo.getString("nickname") : "";
		photo = jo.has("photo") ? jo.getString("photo") : "";
		op_time_student = jo.has("op_time_student") ? jo.getString("op_time_student") : "";
		op_time_teacher = jo.has("op_time_teacher") ? jo.getString("op_time_teacher") : "";

		// score and prize_score are read independently; Parse neither compares them nor
		// range-checks status.
		score = jo.has("score") ? jo.getInt("score") : 0;
		prize_score = jo.has("prize_score") ? jo.getInt("prize_score") : 0;
		status = jo.has("status") ? jo.getInt("status") : 0;
		prize_img = jo.has("prize_img") ? jo.getString("prize_img") : "";
		student_id = jo.has("student_id") ? jo.getString("student_id") : "";
	}
}
