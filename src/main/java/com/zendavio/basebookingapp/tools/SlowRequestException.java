package com.zendavio.basebookingapp.tools;

import com.zendavio.cocosoftrestapi.tools.Tools;

public class SlowRequestException extends Exception {

    /**
     * The message joins the API method's name, the identifier, the duration in milliseconds and
     * the cacheUsed flag.
     */
    public SlowRequestException(int apiMethodId, String identifier, long duration, boolean cacheUsed) {
        super(Tools.getNameOfMethod(apiMethodId) + " " + identifier + "took " + duration + "ms (succeeded: " + cacheUsed + ")");
    }
}
