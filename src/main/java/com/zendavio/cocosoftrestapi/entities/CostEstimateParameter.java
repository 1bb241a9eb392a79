package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The parameters a cost estimate was computed for, as echoed by the server. The app reads none of
 * them.
 */
@Deprecated
public class CostEstimateParameter implements Serializable {

    private static final long serialVersionUID = 5009786617146021442L;
}
