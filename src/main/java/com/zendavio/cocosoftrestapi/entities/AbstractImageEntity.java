package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Abstract superclass for class holding image data (e.g. data related to vehicles, location etc.)
 *
 */
public abstract class AbstractImageEntity implements Serializable {

	/**
	 * Sole identity of the entity; equals and hashCode use only this value.
	 */
	private int id;
	private ArrayList<ImageHolder> images;

	/**
	 * @return the images
	 */
	public ArrayList<ImageHolder> getImages() {
		return images;
	}

	/**
	 * @param images
	 *            the images to set
	 */
	public void setImages(ArrayList<ImageHolder> images) {
		this.images = images;
	}

	public boolean hasImages() {
		return images != null && images.size() > 0;
	}

	/**
	 * Requires a non-empty list; check hasImages first, or a null or empty list makes this throw.
	 */
	public ImageHolder getLast() {
		return images.get(images.size() - 1);
	}

	public String getUrlOfLastImage() {
		return getLast().getUrl();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Classes must match exactly, so a Category and an Item with the same id are not equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractImageEntity that = (AbstractImageEntity) obj;
		return id == that.id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
