/*
 * Pairs a smart access command with a list of conditions named to be ignored; only that list can
 * be replaced after construction.
 */
package com.zendavio.cocosoftrestapi.entities.smart_access;

import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCondition;

import java.util.ArrayList;

public class SmartAccessCommandOptions {

    private SmartAccessCommand command;
    /**
     * Held by reference: the constructor, getter and setter neither copy nor check it, so changes
     * made through any of them show up in this object, and it may be null.
     */
    private ArrayList<SmartAccessCondition> ignoreConditions;

    public SmartAccessCommandOptions(SmartAccessCommand command, ArrayList<SmartAccessCondition> ignoreConditions) {

        this.command = command;
        this.ignoreConditions = ignoreConditions;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SmartAccessCommandOptions{");
        sb.append("command=").append(command);
        sb.append(", ignoreConditions=").append(ignoreConditions);
        sb.append('}');
        return sb.toString();
    }

    public SmartAccessCommand getCommand() {
        return command;
    }

    public ArrayList<SmartAccessCondition> getIgnoreConditions() {
        return ignoreConditions;
    }

    public void setIgnoreConditions(ArrayList<SmartAccessCondition> ignoreConditions) {
        this.ignoreConditions = ignoreConditions;
    }

}
