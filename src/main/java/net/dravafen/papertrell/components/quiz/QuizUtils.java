/*
 * Static helpers for a quiz. One renders single- or multi-select HTML through a Mustache template.
 * The others record the user's answers into a shared JSON quiz document. setCurrQuizJsonObj parses
 * the quiz JSON into QZ01.jsonCurrentQuizData and keeps its Question array in jsonQuestionArray.
 * addUserSelectedData depends on that array and edits its question objects in place, adding the
 * time taken and per-option properties. Exceptions are caught and printed, so a failing step
 * returns null or leaves the JSON partly updated.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import com.samskivert.mustache.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizUtils {

	/**
	 * Points into QZ01.jsonCurrentQuizData, so edits to its objects change that document directly;
	 * it stays null until setCurrQuizJsonObj succeeds.
	 */
	private static JSONArray jsonQuestionArray;

	public static String GetSingleSelectData(Context context,
			ArrayList<QuizOptionData> optionData, Template template,
			String questionString, boolean isMultiSelect) {
		// Stays null and is returned as null if anything in the try block throws.
		String processed = null;

		try {
			Map<String, Object> singleSelectData = new HashMap<String, Object>();
			singleSelectData.put("Question", questionString);
			singleSelectData.put("JquerySrc",
					"file:///android_asset/quiz/jquery.min.js");
			singleSelectData.put("DefaultQuizJSSrc",
					"file:///android_asset/quiz/DefaultQuizTemplate.js");
			singleSelectData.put("QuestionType",
					isMultiSelect ? "MultiSelect" : "SingleSelect");

			List<Map<String, Object>> optionList = new ArrayList<Map<String, Object>>();

			// The list is stored before it is filled; the map holds the reference, so the options
			// added below are visible to the template.
			singleSelectData.put("Options", optionList);

			// Starts at 1 to skip the question placeholder at index 0. OptionPosition is i-1, so
			// for a four-entry list the positions are 0, 1 and 2.
			for (int i = 1; i < optionData.size(); i++) {
				QuizOptionData optionData1 = optionData.get(i);
				// Only the first property map of each option is read, for its Number and
				// OptionTitle keys.
				HashMap<String, String> propertyInfo = optionData1.propertylist
						.get(0);
				Map<String, Object> option = new HashMap<String, Object>();

				optionList.add(option);

				option.put("OptionNo", propertyInfo.get("Number"));
				option.put("OptionPosition", i - 1);
				option.put("OptionText", propertyInfo.get("OptionTitle"));
			}

			processed = template.execute(singleSelectData);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return processed;
	}

	public static void addUserSelectedData(UserSelectedData userSelectedData,
			Map<Integer, Integer> numSelectedOptions, int currQuestNo,
			HashMap<String, String> fillInTheBlanksData, int qIndex) {

		userSelectedData.setQIndex(qIndex);
		// The entry joins the shared list before any JSON work, so it stays there even if the JSON
		// update below fails.
		QZ01.userSelectedList.add(userSelectedData);

		try {
			// currQuestNo is 1-based: question 1 maps to array index 0. An out-of-range number
			// throws, which is caught below, and timeTaken is then never written.
			JSONObject questionObj = jsonQuestionArray
					.getJSONObject(currQuestNo - 1);
			questionObj.put("timeTaken",
					QuizOptionsFooterLayout.getCurrentQTimeTaken());

			// Matching here ignores case, unlike the exact equals checks in QuizReview.
			if (userSelectedData.questionType
					.equalsIgnoreCase("QuestionType-FillInTheBlanks")) {
				addFillInBlanksData(questionObj, userSelectedData,
						fillInTheBlanksData);
			} else if (userSelectedData.questionType
					.equalsIgnoreCase("QuestionType-SingleSelect")) {
				addSingleSelectData(questionObj, userSelectedData,
						numSelectedOptions);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addSingleSelectData(JSONObject questionObj,
			UserSelectedData userSelectedData,
			Map<Integer, Integer> numSelectedOptions) {
		userSelectedData.quizOptionData.size();
		JSONObject option, property;

		try {
			JSONArray options = questionObj.getJSONObject("options")
					.getJSONArray("option");

			// Options are indexed from 0 here. With keys {2} and four options, only the third gets
			// Selected true; a null map marks every option false.
			for (int i = 0; i < options.length(); i++) {
				option = options.getJSONObject(i);
				property = new JSONObject();
				property.put("name", "Selected");
				property.put(
						"value",
						(numSelectedOptions != null && numSelectedOptions
								.containsKey(i)));

				// The property is appended, so recording the same question twice leaves two
				// Selected entries.
				option.getJSONObject("properties").getJSONArray("property")
						.put(property);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addFillInBlanksData(JSONObject questionObj,
			UserSelectedData userSelectedData,
			HashMap<String, String> fillInTheBlanksData) {
		ArrayList<QuizOptionData> options = userSelectedData.quizOptionData;
		JSONObject property;

		try {
			JSONArray optionJArray = questionObj.getJSONObject("options")
					.getJSONArray("option");
			JSONArray property_list;
			String answerId;
			int optionsLen = optionJArray.length();

			for (int k = 0; k < optionsLen; k++) {
				property_list = ((JSONObject) optionJArray.getJSONObject(k)
						.get("properties")).getJSONArray("property");
				answerId = "";
				// Takes the value of the first property whose name matches answerId, ignoring
				// case.
				for (int i = 0; i < property_list.length(); i++) {
					JSONObject property_detail = property_list.getJSONObject(i);
					if (property_detail.getString("name").equalsIgnoreCase(
							"answerId")) {
						answerId = property_detail.getString("value");
						break;
					}
				}
				property = new JSONObject();
				property.put("name", "userAnswer");
				// The answer is looked up by that answerId; a missing key gives null, which
				// org.json's put treats as removing the value, so the entry keeps only its name.
				property.put("value", (fillInTheBlanksData.get(answerId)));
				property_list.put(property);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one JSON option per QuizOptionData from its first property map. It also writes an
	 * order key, copied from Number, into that map, so the caller's data changes. Selected is
	 * appended only when the map is non-null.
	 */
	private final static void setOptionsDetails(JSONArray rootObj,
			ArrayList<QuizOptionData> options,
			Map<Integer, Integer> numSelectedOptions) {
		try {
			HashMap<String, String> propertyInfo;
			JSONObject option;
			JSONArray propertyList;
			JSONObject properties;
			JSONObject property;

			for (int i = 0; i < options.size(); i++) {
				option = new JSONObject();
				rootObj.put(option);
				propertyInfo = options.get(i).propertylist.get(0);
				propertyInfo.put("order", propertyInfo.get("Number"));
				properties = new JSONObject();
				option.put("properties", properties);
				propertyList = new JSONArray();
				properties.put("property", propertyList);
				for (Map.Entry<String, String> entry : propertyInfo.entrySet()) {
					property = new JSONObject();
					property.put("name", entry.getKey());
					property.put("value", entry.getValue());
					propertyList.put(property);
				}
				if (numSelectedOptions != null) {
					property = new JSONObject();
					property.put("name", "Selected");
					property.put("value", (numSelectedOptions.containsKey(i)));
					propertyList.put(property);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addQuizTotalTime(String timeTaken) {
		// Writes the footer's total seconds into Quiz.totalTime; a JSONException is silently
		// ignored.
		try {
			((JSONObject) QZ01.jsonCurrentQuizData.get("Quiz")).put(
					"totalTime", QuizOptionsFooterLayout.getTotTimeInSecs());
		} catch (JSONException e) {

		}

	}

	public static void setCurrQuizJsonObj(String quiz_title, int totQuestions) {
		try {

			// quiz_title is parsed as JSON text, replacing the shared quiz document.
			QZ01.jsonCurrentQuizData = new JSONObject(quiz_title);

			// With a single question, Question is read as one object and wrapped in a one-element
			// array, so getJSONArray below finds an array in both cases.
			if (totQuestions == 1) {
				JSONObject question = ((JSONObject) QZ01.jsonCurrentQuizData
						.get("Quiz")).getJSONObject("Question");

				if (question != null) {
					JSONArray jArray = new JSONArray();
					jArray.put(question);
					((JSONObject) QZ01.jsonCurrentQuizData.get("Quiz"))
							.put("Question", jArray);
				}
			}

			// This cached array is what addUserSelectedData indexes by question number.
			jsonQuestionArray = ((JSONObject) QZ01.jsonCurrentQuizData
					.get("Quiz")).getJSONArray("Question");

			((JSONObject) QZ01.jsonCurrentQuizData.get("Quiz")).put(
					"totalQuestion", totQuestions);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
