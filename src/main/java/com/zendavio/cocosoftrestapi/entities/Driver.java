/*
 * Driver record whose display name is either supplied or built from the title, first name,
 * optional name affix and last name, and then cached. Equality and hashing use the id string only.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

public class Driver implements Serializable {

	private static final long serialVersionUID = 4214043532898034436L;

	private String id;
	private String displayName;
	private String firstName;
	private String lastName;
	private String nameAffix;
	private String title;
	private Date birthday;

	public Driver() {
	}
	
	public Driver(String id, String displayName, String firstName, String lastName, String nameAffix, String title, Date birthday) {
		this.id = id;
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.nameAffix = nameAffix;
		this.title = title;
		this.birthday = birthday;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return getDisplayName();
	}
	/**
	 * The built name is written into displayName, so it is assembled only once. Example: title
	 * "Dr.", first "First", affix "van", last "Last" gives "Dr. First van Last". An empty affix or
	 * title is skipped, but a null first or last name appears as the text null.
	 */
	public String getDisplayName() {
		if(displayName == null) {
			displayName = firstName + (nameAffix != null && !nameAffix.isEmpty() ? " " + nameAffix : "") + " " + lastName;
			if(title != null && !title.isEmpty()) {
				displayName = title + " " + displayName;
			}
		}
		return displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
     * @return the birthday
     */
    public Date getBirthday() {
        return birthday;
    }

    @Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Gives 31 for a null id, otherwise 31 plus the string's hash, consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Driver other = (Driver) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
