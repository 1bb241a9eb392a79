/*
 * POSTs the answers as a JSON body to QuestionAnswer and yields a String: the last Location
 * segment on a 201 reply, otherwise the body with its outer quotes removed.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Submit answers to questionnaires.
 *
 */
public abstract class PostQuestionAnswer extends GsonRequest<String> {

    /**
     * Creates the request.
     */
    public PostQuestionAnswer(final RequestCaller requestCaller, final QuestionAnswer questionAnswers) {

        super(requestCaller, Request.Method.POST, "QuestionAnswer", String.class);

        setBodyObject(questionAnswers);
    }
}
