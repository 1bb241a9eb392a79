/*
 * JSON-mapped credit entry holding a link, ids, amount, name, description and a usage flag. Gson
 * reads and writes each field under the key named in @SerializedName, and @Expose keeps the fields
 * included when Gson is set to skip fields without that annotation.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DrivingCredit implements Serializable {

	private static final long serialVersionUID = 549627902222956677L;
	
	@SerializedName("href")
	@Expose
	private String href;
	@SerializedName("id")
	@Expose
	private Integer id;
	@SerializedName("accountId")
	@Expose
	private Integer accountId;
	@SerializedName("amount")
	@Expose
	private double amount;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("description")
	@Expose
	private String description;
	@SerializedName("alreadyUsed")
	@Expose
	private Boolean alreadyUsed;
	
	public DrivingCredit() {
	}
	
	/**
	 * amount arrives as an Integer and is unboxed and widened into the double field, so this
	 * constructor can only pass whole numbers, and a null amount throws NullPointerException.
	 */
	public DrivingCredit(String href, Integer id, Integer accountId, Integer amount, String name, String description,
			 Boolean alreadyUsed) {
		this.href = href;
		this.id = id;
		this.accountId = accountId;
		this.amount = amount;
		this.name = name;
		this.description = description;
		this.alreadyUsed = alreadyUsed;
	}

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return the accountId
     */
    public Integer getAccountId() {
        return accountId;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the alreadyUsed
     */
    public Boolean getAlreadyUsed() {
        // Returned as stored, so it is null when the JSON had no value for this key.
        return alreadyUsed;
    }

}
