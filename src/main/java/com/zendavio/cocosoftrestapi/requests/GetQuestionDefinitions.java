/*
 * Fetches the question definitions for one reservation in the given locale. The response is parsed
 * as a plain ArrayList rather than a ListResponse, hence the TypeToken for
 * ArrayList<QuestionDefinition>.
 */
package com.zendavio.cocosoftrestapi.requests;

import static com.zendavio.cocosoftrestapi.tools.Tools.newParam;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.ArrayList;
import java.util.Locale;

public abstract class GetQuestionDefinitions extends GsonRequest<ArrayList<QuestionDefinition>> {

	public GetQuestionDefinitions(RequestCaller caller, int reservationId, Locale locale) {
		super(caller, Method.GET, "QuestionDefinition", new TypeToken<ArrayList<QuestionDefinition>>() {
		}.getType(), newParam("locale", locale), newParam("reservationId", reservationId));
	}
}
