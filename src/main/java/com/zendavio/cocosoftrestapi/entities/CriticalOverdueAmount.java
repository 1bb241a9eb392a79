/*
 * Read-only pair of a numeric amount and its text, with a toString that prints both for logging.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class CriticalOverdueAmount implements Serializable {
	private double value;
	private String text;

	public double getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

    @Override
    public String toString() {
        // StringBuffer.append prints a null text as the word null.
        return new StringBuffer("CriticalOverdueAmount{")
                .append("value=").append(value)
                .append(", text=").append(text)
                .append('}')
                .toString();
    }
}
