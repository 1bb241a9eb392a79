package com.zendavio.cocosoftrestapi.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.cocosoftrestapi.entities.c2_29.ItemsByCategory;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an element shown on the map.
 */
public class MapElement implements Serializable, ClusterItem, Parcelable {

    /**
     * Changing serialVersionUID makes previously Java-serialized MapElement instances unreadable.
     */
    private static final long serialVersionUID = 6569213200578285463L;
    private MapElementType type;
    private int id;
    private String name;
    private Integer cityId;
    private GPSPosition position;
    private String description;
    private int numberOfTotalItems;
    private int numberOfAvailableItems;
    private List<Integer> categories;
    private Item representativeItem;
    private Integer representativeCategoryId;
    private Map<String, Integer> availableCategoryItemCounts = new HashMap<>();
    private Boolean hasGeoFence;
    private ImageMap imageMap;
    private ArrayList<ItemsByCategory> itemsByCategoryCount;
    private String selectedImagePath;
    private String unselectedImagePath;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts every later read. selectedImagePath,
     * unselectedImagePath and itemsByCategoryCount are not read here, so they are null after
     * unparcelling.
     */
    protected MapElement(final Parcel in) {
        this.id = in.readInt();
        // -1 marks a null type. Any other value is an ordinal, so reordering the MapElementType
        // constants changes which type a parcelled value maps to.
        final int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : MapElementType.values()[tmpType];
        this.name = in.readString();
        this.cityId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.position = (GPSPosition) in.readSerializable();
        this.description = in.readString();
        this.numberOfTotalItems = in.readInt();
        this.numberOfAvailableItems = in.readInt();
        this.categories = new ArrayList<>();
        in.readList(this.categories, Integer.class.getClassLoader());
        this.representativeItem = (Item) in.readSerializable();
        this.representativeCategoryId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.hasGeoFence = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.imageMap = (ImageMap) in.readSerializable();
        // The map arrives as a count followed by that many key/value pairs. The count also
        // presizes the HashMap.
        int availableCategoryItemCountsSize = in.readInt();
        this.availableCategoryItemCounts = new HashMap<>(availableCategoryItemCountsSize);
        for (int i = 0; i < availableCategoryItemCountsSize; i++) {
            this.availableCategoryItemCounts.put(in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()));
        }
    }

    /**
     * Instantiates a new map element.
     */
    public MapElement() {
        super();
    }

    /**
     * Instantiates a map element.
     *
     * @param id                       the ID
     * @param type                     the type
     * @param name                     the name
     * @param position                 the {@link GPSPosition}
     * @param numberOfAvailableItems   the number of available items
     * @param categories               the categories
     * @param representativeItem       the representative item
     */
    public MapElement(final int id, final MapElementType type, final String name, final GPSPosition position,
            final int numberOfAvailableItems, final List<Integer> categories, final Item representativeItem) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.position = position;
        this.numberOfAvailableItems = numberOfAvailableItems;
        this.categories = categories;
        this.representativeItem = representativeItem;
    }

    /**
     * Instantiates a map element.
     *
     * @param id                        the ID
     * @param type                      the type
     * @param name                      the name
     * @param cityId        the ID of the city to which the map element belongs to
     * @param position                  the {@link GPSPosition}
     * @param description               the description
     * @param numberOfTotalItems        the number of total items
     * @param numberOfAvailableItems    the number of available items
     * @param categories                the categories
     * @param representativeItem        the representative item
     * @param representativeCategoryId  the category ID of the representative items
     * @param hasGeoFence               true if the map element has a GeoFence, false if not, or null to
     *                                  derive it from the type
     * @param imageMap                  the image maps for the location, item and category specific icons
     */
    public MapElement(final int id, final MapElementType type, final String name, final Integer cityId,
            final GPSPosition position, final String description, final int numberOfTotalItems,
            final int numberOfAvailableItems, final List<Integer> categories, final Item representativeItem,
            final Integer representativeCategoryId, final Boolean hasGeoFence, final ImageMap imageMap) {
        super();
        this.id = id;
        this.type = type;
        this.name = name;
        this.cityId = cityId;
        this.position = position;
        this.description = description;
        this.numberOfTotalItems = numberOfTotalItems;
        this.numberOfAvailableItems = numberOfAvailableItems;
        this.categories = categories;
        this.representativeItem = representativeItem;
        this.representativeCategoryId = representativeCategoryId;
        this.hasGeoFence = hasGeoFence;
        this.imageMap = imageMap;
    }

    public ArrayList<ItemsByCategory> getItemsByCategoryCount() {
        return itemsByCategoryCount;
    }

    /**
     * Only checks that an ImageMap exists. Its lists may still be null or empty, and the
     * getLast*URL methods fail on those.
     */
    public boolean hasImageMap() {
        return imageMap != null;
    }

    public ImageMap getImageMap() {
        return imageMap;
    }

    /**
     * Checks whether the map element has a GeoFence. If the value is not set, it defaults to false for
     * map elements of type item and to true for all other types.
     *
     * @return true, if the map element has a GeoFence, otherwise false
     */
    public Boolean hasGeoFence() {
        // The default is resolved on the first call and stored in the field. Item gives false, and
        // every other type, including a null type, gives true. writeToParcel therefore writes the
        // resolved value once this has run.
        if (hasGeoFence == null) {
            if (type == MapElementType.Item) {
                hasGeoFence = false;
            } else {
                hasGeoFence = true;
            }
        }
        return hasGeoFence;
    }

    /**
     * Gets the ID.
     *
     * @return the ID
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public MapElementType getType() {
        return type;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the ID of the city to which the map element belongs to.
     *
     * @return the city ID
     */
    public Integer getCityId() {
        return cityId;
    }

    /**
     * Gets the {@link GPSPosition}.
     *
     * @return the {@link GPSPosition} (or null if not defined)
     */
    public GPSPosition getGPSPosition() {
        // Positions rejected by Tools.isGPSPositionLegal come back as null, and getPosition
        // inherits that. The raw value stays in the field and is still parcelled and printed by
        // toString.
        if (!Tools.isGPSPositionLegal(position)) {
            return null;
        }
        return position;
    }

    /**
     * Checks if a description of the map element exists.
     *
     * @return true, if a description exists, otherwise false
     */
    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * Gets the description.
     *
     * @return the description (or null, if no description exists)
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the number of total items, no matter if available or not.
     *
     * @return the number of total items
     */
    public int getNumberOfTotalItems() {
        return numberOfTotalItems;
    }

    /**
     * Gets the number of available items.
     *
     * @return the number of available items
     */
    public int getNumberOfAvailableItems() {
        return numberOfAvailableItems;
    }

    /**
     * Gets a list of all category IDs of the items.
     *
     * @return the category IDs
     */
    public List<Integer> getCategories() {
        return categories;
    }

    /**
     * Gets the representative item.
     *
     * @return the representative item
     */
    public Item getRepresentativeItem() {
        return representativeItem;
    }

    /**
     * Gets the representative category ID.
     *
     * @return the representative category ID
     */
    public Integer getRepresentativeCategoryId() {
        return representativeCategoryId;
    }

    @Override
    public String toString() {
        return "MapElement [id=" + id + ", type=" + type + ", name=" + name + ", cityId=" + cityId
                + ", position=" + position + ", description=" + description + ", numberOfTotalItems="
                + numberOfTotalItems + ", numberOfAvailableItems=" + numberOfAvailableItems
                + ", categories=" + categories + ", representativeItem=" + representativeItem
                + ", representativeCategoryId=" + representativeCategoryId + "]";
    }
    
	/**
	 * Two elements are equal when id and type match, whatever their name, position or counts.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
            return true;
        }
	    if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
	    final MapElement other = (MapElement) obj;
	    // Same as id == other.id && type == other.type. Type constants are enum values, so ==
	    // compares them.
	    return !(this.id != other.id || this.type != other.type);
    }

    @Override
    public int hashCode() {
        return 31 * id + (type == null ? 0 : type.hashCode());
    }


    @Override
    public LatLng getPosition() {
        // ClusterItem position. It is null when the GPS position is missing or rejected.
        GPSPosition pos = getGPSPosition();
        return pos == null ? null : new LatLng(pos.getLatitude(), pos.getLongitude());
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return description;
    }

    public Map<String, Integer> getAvailableCategoryItemCounts() {
        return availableCategoryItemCounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor. Both must change together.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.id);
        // Ordinal encoding with -1 for null, read back by the Parcel constructor.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.name);
        dest.writeValue(this.cityId);
        dest.writeSerializable(this.position);
        dest.writeString(this.description);
        dest.writeInt(this.numberOfTotalItems);
        dest.writeInt(this.numberOfAvailableItems);
        dest.writeList(this.categories);
        dest.writeSerializable(this.representativeItem);
        dest.writeValue(this.representativeCategoryId);
        dest.writeValue(this.hasGeoFence);
        dest.writeSerializable(this.imageMap);
        // availableCategoryItemCounts must not be null here. It is written as its size followed by
        // key/value pairs, the shape the Parcel constructor loops over.
        dest.writeInt(this.availableCategoryItemCounts.size());
        for (Map.Entry<String, Integer> entry : availableCategoryItemCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    /**
     * Parcelable requires this creator. It delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<MapElement> CREATOR = new Parcelable.Creator<MapElement>() {
        @Override
        public MapElement createFromParcel(final Parcel source) {
            return new MapElement(source);
        }

        @Override
        public MapElement[] newArray(final int size) {
            return new MapElement[size];
        }
    };

    public String getSelectedImagePath() {
        return selectedImagePath;
    }

    public void setSelectedImagePath(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;
    }

    public String getUnselectedImagePath() {
        return unselectedImagePath;
    }

    public void setUnselectedImagePath(String unselectedImagePath) {
        this.unselectedImagePath = unselectedImagePath;
    }

    /**
     * Per kind, the last entry of each list is the one the getLast*URL methods return.
     */
    public static class ImageMap implements Serializable {
        private ArrayList<ImageHolder> item;
        private ArrayList<ImageHolder> category;
        private ArrayList<ImageHolder> location;

        /**
         * Precondition: location is non-null and non-empty. Otherwise this throws
         * NullPointerException or IndexOutOfBoundsException.
         */
        public String getLastLocationURL() {
            return location.get(location.size() - 1).getUrl();
        }

        /**
         * Same precondition on item.
         */
        public String getLastItemURL() {
            return item.get(item.size() - 1).getUrl();
        }

        /**
         * Same precondition on category.
         */
        public String getLastCategoryURL() {
            return category.get(category.size() - 1).getUrl();
        }

        public ArrayList<ImageHolder> getLocation() {
            return location;
        }

        public ArrayList<ImageHolder> getItem() {
            return item;
        }

        public ArrayList<ImageHolder> getCategory() {
            return category;
        }
    }
}
