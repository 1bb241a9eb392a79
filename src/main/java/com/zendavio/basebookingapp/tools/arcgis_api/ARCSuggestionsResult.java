package com.zendavio.basebookingapp.tools.arcgis_api;

import java.util.ArrayList;

/**
 * The answer of the geocoder's suggest call.
 */
public class ARCSuggestionsResult {
    public ArrayList<ARCSuggestion> suggestions;
}
