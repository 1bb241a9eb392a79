package com.zendavio.basebookingapp.tools.arcgis_api;

/**
 * The answer of the geocoder's findAddressCandidates call, best candidate first.
 */
public class ARCAddressCandidatesResult {
    private ARCAddressCandidatesResultCandidate[] candidates;

    public ARCAddressCandidatesResultCandidate[] getCandidates() {
        return candidates;
    }
}
