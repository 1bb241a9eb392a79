/*
 * Named category with an optional remark; the image list and id-based equality come from
 * AbstractImageEntity, so two categories are equal exactly when their class and id match, whatever
 * their names.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Category extends AbstractImageEntity implements Serializable {

	private static final long serialVersionUID = -6287336303346642460L;

	private String name;
	private String remark;

	public Category() {
		
	}
	public Category(String name, String remark) {
		this.name = name;
		this.remark = remark;
	}

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Null and empty both mean no remark, but a remark made only of spaces still counts.
     */
    public boolean hasRemark() {
        return remark != null && !remark.isEmpty();
    }

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

	@Override
	public String toString() {
		return "Category{" +
				"name='" + name + '\'' +
				", remark='" + remark + '\'' +
				'}';
	}
}
