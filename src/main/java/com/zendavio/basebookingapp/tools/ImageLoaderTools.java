package com.zendavio.basebookingapp.tools;

import android.net.Uri;
import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.cocosoftrestapi.entities.AbstractImageEntity;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.ImageHolder;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

/**
 * Class with methods to show images of different entities. Please use this and
 * do not implement this kind of methods on activity or fragment level.
 */
public class ImageLoaderTools {

    /**
     * Reads the configuration flag that decides whether round images use the last image of an
     * entity instead of the first.
     */
    private static Boolean useLastImageForCircle(AbstractWebserviceActivity context) {
        return context.getRuntimeConfiguration().getGeneralConfiguration().getUseLastImageForCircle();
    }

    /**
     * Prefers a URL from the element's image map with the size appended as query parameters. If
     * the map is missing or yields no URL, it builds an id-based URL instead.
     */
    public static void loadImageForMapElement(AbstractWebserviceActivity context, MapElement mapElement, ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {
        // default placeholder
        int placeholderId = circleProcess ?
                mapElement.getType() == MapElementType.Item ?
                        R.drawable.ic_item_dummy_round : R.drawable.ic_location_dummy_round
                : mapElement.getType() == MapElementType.Item ? R.drawable.ic_item_dummy : R.drawable.ic_location_dummy;

        Size size = getSizeForImageSize(imageSize);
        // check if we have an image map available
        if (mapElement.hasImageMap()) {
            String url = null;
            MapElement.ImageMap imageMap = mapElement.getImageMap();

            // Decides whether location or item URLs are read. It uses the same rule as
            // createImageUrl, so both paths pick the same kind of image.
            boolean alwaysShowAsLocation = shouldMapElementBeShownAsLocation(mapElement);

            // check if we have image list available and take the first one (if not, exception will be thrown)
            try {
                // In circle mode with the flag set, the last image is used, otherwise the first.
                // An empty list throws here, which the catch turns into a null url.
                if (circleProcess && useLastImageForCircle(context)) {
                    // extract last urls from map element
                    url = alwaysShowAsLocation ? imageMap.getLastLocationURL() : imageMap.getLastItemURL();
                } else {
                    // fallback to first ones
                    url = alwaysShowAsLocation ? imageMap.getLocation().get(0).getUrl()
                            : imageMap.getItem().get(0).getUrl();
                }

            } catch (Exception ex) {
                // The failure is only logged. The url stays null, so the id-based fallback below
                // runs.
                context.log("no image url found for " + mapElement);
            }

            // check if image url exists
            if (url != null) {
                // build uri from image url string
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                // extend uri with custom size
                uriBuilder.appendQueryParameter("maxWidth", String.valueOf(size.width));
                // For example, listThumbnail adds maxWidth=200&maxHeight=200 to any query the URL
                // already has.
                uriBuilder.appendQueryParameter("maxHeight", String.valueOf(size.height));
                loadImageByURL(context, uriBuilder.build().toString(), ivTarget, placeholderId);
                // Returning here skips the id-based request below, so only one load is started for
                // the view.
                return;
            }
        }

        // create image URL by ID of map element
        String imageUrl = createImageUrl(context.getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), mapElement, size.width, size.height);
        // fire request to glide library

        GlideApp.with(context)
                .load(imageUrl)
                .placeholder(placeholderId)
                .error(placeholderId)
                .into(ivTarget);
    }



    public static void loadImageForLocation(AbstractWebserviceActivity context, Location location,
                                            ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {
        loadImageForImageEntity(context, location, ivTarget, circleProcess, imageSize);
    }

    public static void loadImageForReservationOffer(AbstractWebserviceActivity context, ReservationOffer offer, ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {
    	// A class-booked offer shows its category image, any other offer its item image.
    	AbstractImageEntity abstractEntity = offer.isClassbooked() ? offer.getCategory() : offer.getItem();
		loadImageForImageEntity(context, abstractEntity, ivTarget, circleProcess, imageSize);
	}

    /**
     * Builds the URL from the entity id and type alone, without looking at any image list of the
     * entity.
     */
    public static void loadImageForEntitiyType(AbstractWebserviceActivity context, EntityType entityType, int entityId, ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {
        Size size = getSizeForImageSize(imageSize);


        // Location gets the location placeholder. Every other type, Category included, gets the
        // item placeholder.
        int placeholderId = getPlaceholderRes(entityType, circleProcess);


        // create image URL by ID of entity
        String imageUrl = VolleySingleton.createImageUrl(context.getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), entityId, entityType, size.width, size.height);
        // fire request to glide library

        GlideApp.with(context)
                .load(imageUrl)
                .placeholder(placeholderId)
                .error(placeholderId)
                .into(ivTarget);
    }

    /**
     * Returns the placeholder drawable for the given entity type, round if circleProcess is set.
     */
    private static int getPlaceholderRes(EntityType entityType, boolean circleProcess) {
        int placeholderId;
        switch (entityType) {

            case Location:
                placeholderId = circleProcess ? R.drawable.ic_location_dummy_round : R.drawable.ic_location_dummy;
                break;
            default:
                placeholderId = circleProcess ? R.drawable.ic_item_dummy_round : R.drawable.ic_item_dummy;
        }
        return placeholderId;
    }

    /**
     * @param abstractImageEntity Object that implements AbstractImageEntity
     * @return EntityType for given AbstractImageEntity
     */
    private static EntityType mapAbstractImageEntityOnEntityType(AbstractImageEntity abstractImageEntity) {
        if (abstractImageEntity instanceof Category) {
            return EntityType.Category;
        }
        if (abstractImageEntity instanceof Item) {
            return EntityType.Item;
        }
        if (abstractImageEntity instanceof Location) {
            return EntityType.Location;
        }
        // Any other subclass yields null.
        return null;
    }

    /**
     * @param imageSize Size for given Request
     * @return specific Size
     */
    public static Size getSizeForImageSize(ImageSize imageSize) {
        int height;
        int width;
        switch (imageSize) {


            case listThumbnail:
                width = 200;
                height = 200;
                break;
            case fabThumbnail:
                width = 150;
                height = 150;
                break;
            case smallListThumbnail:
                width = 100;
                height = 100;
                break;
            // Any other ImageSize gets 700 x 700.
            default:
                width = 700;
                height = 700;
                break;
        }
        // The constructor takes height first, then width. All sizes here are square, so a swap
        // would not show yet.
        return new Size(height, width);
    }

    public static void loadImageForImageEntity(AbstractWebserviceActivity context, AbstractImageEntity abstractImageEntity,
                                               ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {
        // The type comes from the runtime class and also selects the placeholder and the id-based
        // URL.
        EntityType entityType = mapAbstractImageEntityOnEntityType(abstractImageEntity);
        int placeholderId = getPlaceholderRes(entityType, circleProcess);
        // An entity with images loads from its own URL. One without images gets an id-based URL
        // from its type and id. If no URL can be read, no request is made.
        if (abstractImageEntity.hasImages()) {
            String url = null;
            // check if we have image list available and take the first one (if not, exception will be thrown)
            try {
                if (circleProcess && useLastImageForCircle(context)) {
                    url = abstractImageEntity.getUrlOfLastImage();
                } else {
                    url = abstractImageEntity.getImages().get(0).getUrl();
                }

            } catch (Exception ex) {
                context.log("no image url found for " + abstractImageEntity);
            }

            // check if image url exists
            if (url != null) {
                // build uri from image url string
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                // extend uri with custom size
                Size size = getSizeForImageSize(imageSize);
                uriBuilder.appendQueryParameter("maxWidth", String.valueOf(size.width));
                uriBuilder.appendQueryParameter("maxHeight", String.valueOf(size.height));
                loadImageByURL(context, uriBuilder.build().toString(), ivTarget, placeholderId);
            }
        } else {
            loadImageForEntitiyType(context, entityType, abstractImageEntity.getId(), ivTarget, circleProcess, imageSize);
        }
    }



    /**
     * Loads Item or Catetgory Image for a reservation
     */
	public static void loadImageForReservation(AbstractWebserviceActivity context, Reservation reservation, ImageView ivTarget, boolean circleProcess, ImageSize imageSize) {

		// The shared Tools helper decides whether the item or the category stands for the
		// reservation.
		AbstractImageEntity entity = com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation) ? reservation.getItem() : reservation.getCategory();

		loadImageForImageEntity(context, entity, ivTarget, circleProcess, imageSize);

	}


    /**
     * Unlike the id-based loads, no error drawable is set, so the placeholder is shown only while
     * loading.
     */
    private static void loadImageByURL(AbstractWebserviceActivity context, String itemImgUrl, ImageView ivTarget, int placeholderId) {
        GlideApp.with(context)
                .load(itemImgUrl)
                .placeholder(placeholderId)
                .into(ivTarget);
    }


    /**
     * Pixel bounds sent as the maxWidth and maxHeight query parameters.
     */
    private static class Size {

        int width;
        int height;

        Size(int height, int width) {
            this.height = height;
            this.width = width;
        }
    }

    /**
     * Builds image Url for any given base URl
     *
     * @param baseUrl        URL to backend
     */
    public static String createImageUrl(String baseUrl, MapElement mapElement, int width, int height) {

        // A location uses its own id, while an item element uses the id of its representative item
        // with EntityType.Item.
        if (shouldMapElementBeShownAsLocation(mapElement)) {

            return VolleySingleton.createImageUrl(baseUrl, mapElement.getId(), EntityType.Location, width, height);

        } else {
            return VolleySingleton.createImageUrl(baseUrl, mapElement.getRepresentativeItem().getId(), EntityType.Item, width, height);

        }
    }


    /**
     * Returns true if this map element should be treated and shown as a location, i.e. its type is Location.
     * Otherwise, it is shown as an item.
     */
    public static boolean shouldMapElementBeShownAsLocation(MapElement mapElement) {
        // Every type other than Location is treated as an item.
        return mapElement.getType() == MapElementType.Location;
    }


}
