/*
 * Models one booking as a serializable holder of its times, the booked item with its kind,
 * category, location and city, the customer and driver, remarks, prices and state flags. It is
 * filled either by the all-arguments constructor or field by field through setters. Beyond plain
 * accessors it derives a few results from its own state: a PostReservationData built from a subset
 * of fields, a change ReservationRequest, and flags for remarks and images. The change request
 * keeps this booking's identity and item while taking new times and possibly a new driver.
 * Equality and hashing rest on the id alone, so a reservation keeps its identity in sets and maps
 * while its other fields change.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Holds the information of an reservation.
 *
 */
public class Reservation implements Serializable{

	/**
	 * Fixed stream version for Java serialization; changing it makes previously serialized
	 * reservations fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -2268663466210115611L;

	private Integer id;
	/**
	 * Local bounds as java.util.Date, kept beside the Joda UTC bounds below; nothing here keeps
	 * the two pairs in step, so setting one pair leaves the other unchanged.
	 */
	private Date from;
	private Date until;
	private DateTime fromUtc;
	private DateTime untilUtc;
	private DeviceCapabilities deviceCapabilities;
	private Item item;
	private Kind kind;
	private Category category;
	private Location location;
	private City city;
	private Customer customer;
	private BookingType bookingType;
	private Smartcard smartcard;
	private Systemuser creationSystemuser;
	/**
	 * Flags use the Boolean wrapper so an absent value stays null; unboxing one into a boolean
	 * without a null check throws a NullPointerException.
	 */
	private Boolean fixed;
	private Boolean free;
	private Boolean classBooked;
	private String internalRemark;
	private String externalRemark;
	private String callcenterComment;
	private Boolean warningRight;
	private Driver driver;
	private String tan;
	private String tempPin;
	private String freeDriver;
	private String insurancePackageName;
	private InsuranceType insuranceType;
	private String receivedInformation;// comma separated, e.g. "a,b"
	private DateTime receivedInformationTimestampUtc;
	private DateTime immovableTimestampUtc;
	private Boolean immovableTimestampReached;
	private Double priceAsBooked;
	private Boolean availableForRideSharing;
	private String destination;
	private Boolean spontaneous;
	private Boolean suppressSendingOfMessages;
	private DateTime creationTimeStampUtc;
	private DateTime lastChangedTimeStampUtc;
	private DateTime mainChangeTimestampUtc;
	private Systemuser mainChangeSystemuser;
	private Systemuser systemuser;
	
	private ReservationStateType state;
	private UsageStateType usageState;
	private Double actualPrice;
	private Double milage;
	private ReservationBehaviour behaviour;
	
	private PriceInfo costInfo;

	/**
	 * Keyed by custom field id; stored and returned as the same map object, so edits made through
	 * the getter change this reservation.
	 */
	private Map<Integer, CustomFieldValue> customFieldValues;

	/**
	 * Neither constructor nor any setter assigns these three fields, so on an object built through
	 * them they stay null and their getters return null.
	 */
	private SmartAccessData smartAccess;
	private String smartAccessErrorIncidentId;
	private DateTime smartAccessTokenAvailableTimestampUtc;

	/**
	 * Leaves every field null; the related objects must be set through the setters before
	 * createChangeRequest, which dereferences them, can be called.
	 */
	public Reservation() {
		super();
	}

	/**
	 * Assigns each argument to the field of the same name, storing references as given without
	 * copies, so the caller's map and objects are shared; the smart access fields are not among
	 * the parameters and remain null.
	 */
	public Reservation(Integer id, Date from, Date until, DateTime fromUtc, DateTime untilUtc,
			   DeviceCapabilities deviceCapabilities, 
			   Item item, Kind kind, Category category, Location location, City city, Customer customer,
			   BookingType bookingType, Smartcard smartcard, Systemuser creationSystemuser, Boolean fixed, Boolean free,
			   Boolean classBooked, String internalRemark, String externalRemark, String callcenterComment, Boolean warningRight,
			   Driver driver, String tan, String tempPin, String freeDriver, String insurancePackageName, InsuranceType insuranceType,
			   String receivedInformation, DateTime receivedInformationTimestampUtc, DateTime immovableTimestampUtc, Boolean immovableTimestampReached, Double priceAsBooked, Boolean availableForRideSharing,
			   String destination, Boolean spontaneous, Boolean suppressSendingOfMessages,
			   DateTime creationTimeStampUtc, DateTime lastChangedTimeStampUtc, DateTime mainChangeTimestampUtc, Systemuser mainChangeSystemuser,
			   Systemuser systemuser, ReservationStateType state, UsageStateType usageState, 
			   Double actualPrice, Double milage,
			   ReservationBehaviour behaviour, PriceInfo costInfo, Map<Integer, CustomFieldValue> customFieldValues) {
		super();
		this.id = id;
		this.from = from;
		this.until = until;
		this.fromUtc = fromUtc;
		this.untilUtc = untilUtc;
		this.deviceCapabilities = deviceCapabilities;
		this.item = item;
		this.kind = kind;
		this.category = category;
		this.location = location;
		this.city = city;
		this.customer = customer;
		this.bookingType = bookingType;
		this.smartcard = smartcard;
		this.creationSystemuser = creationSystemuser;
		this.fixed = fixed;
		this.free = free;
		this.classBooked = classBooked;
		this.internalRemark = internalRemark;
		this.externalRemark = externalRemark;
		this.callcenterComment = callcenterComment;
		this.warningRight = warningRight;
		this.driver = driver;
		this.tan = tan;
		this.tempPin = tempPin;
		this.freeDriver = freeDriver;
		this.insurancePackageName = insurancePackageName;
		this.insuranceType = insuranceType;
		this.receivedInformation = receivedInformation;
		this.receivedInformationTimestampUtc = receivedInformationTimestampUtc;
		this.immovableTimestampUtc = immovableTimestampUtc;
		this.immovableTimestampReached = immovableTimestampReached;
		this.priceAsBooked = priceAsBooked;
		this.availableForRideSharing = availableForRideSharing;
		this.destination = destination;
		this.spontaneous = spontaneous;
		this.suppressSendingOfMessages = suppressSendingOfMessages;
		this.creationTimeStampUtc = creationTimeStampUtc;
		this.lastChangedTimeStampUtc = lastChangedTimeStampUtc;
		this.mainChangeTimestampUtc = mainChangeTimestampUtc;
		this.mainChangeSystemuser = mainChangeSystemuser;
		this.systemuser = systemuser;
		this.state = state;
		this.usageState = usageState;
		this.actualPrice = actualPrice;
		this.milage = milage;
		this.behaviour = behaviour;
		this.costInfo = costInfo;
		this.customFieldValues = customFieldValues;
	}

	public PriceInfo getCostInfo() {
		return costInfo;
	}

	/**
	 * Passes id, the given unit and a fixed subset of fields to PostReservationData: ride sharing,
	 * destination, driver, smartcard, message suppression, free driver, temp pin, both remarks,
	 * insurance type, callcenter comment and the custom field map itself. The times, the item
	 * hierarchy, the customer and the prices are not passed.
	 */
	public PostReservationData getPostReservationData(int unit) {
		return new PostReservationData(id, unit, availableForRideSharing, destination, driver, smartcard, suppressSendingOfMessages, freeDriver, tempPin, internalRemark, externalRemark, insuranceType, callcenterComment, customFieldValues);
	}

	/**
	 * Creates an {@link ReservationRequest} for a change, with old data from the current reservation.
	 * 
	 * @param from new start
	 * @param until new end
	 * @param driverId new driver
	 * 
	 * @return an {@link ReservationRequest} for a change, with old data from the current reservation.
	 */
	public ReservationRequest createChangeRequest(Date from, Date until, String driverId){

		// The from and until used here are the parameters, which shadow the fields, so the current
		// bounds are not carried over; the id, booking type and the ids of customer, item, kind,
		// category, location and city are kept. All six related objects must be non-null or a
		// NullPointerException is thrown. The driver falls back to the current one only when
		// driverId is null. For example, driverId "D7" is used as given, and an empty string also
		// counts as a new id. With null, driver.getId() is called, which then needs a driver.
		return ReservationRequest.newChangeReservationRequest(id, 
															  customer.getId(), 
															  from, 
															  until, 
															  item.getId(), 
															  kind.getId(), 
															  category.getId(), 
															  location.getId(), 
															  city.getId(), 
															  bookingType, 
															  driverId != null ? driverId : driver.getId());
	}

	public Integer getId() {
		return id;
	}

	/**
	 * @return The UTC start date of reservation
	 * */
	public DateTime getFromUtc() {
		return fromUtc;
	}

	/**
	 * @return The start date of reservation as Date
	 * */
	public Date getFrom() {
		return from;
	}

	/**
	 * @return The UTC end date of reservation
	 * */
	public DateTime getUntilUtc() {
		return untilUtc;
	}

	/**
	 * @return The end date of reservation as Date
	 * */
	public Date getUntil() {
		return until;
	}

    public DeviceCapabilities getDeviceCapabilities() {
        return deviceCapabilities;
    }

    public Item getItem() {
		return item;
	}

	public Kind getKind() {
		return kind;
	}

	public Category getCategory() {
		return category;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * 
	 * @return <code>true</code> if an external remark exists for this reservation.
	 */
	public boolean hasRemark() {
		// Checks only the external remark; the internal remark and callcenter comment do not
		// count. A whitespace-only remark such as " " counts as present, since isEmpty does not
		// trim.
		return externalRemark != null && !externalRemark.isEmpty();
	}

	public City getCity() {
		return city;
	}

	public Customer getCustomer() {
		return customer;
	}

	public BookingType getBookingType() {
		return bookingType;
	}

	public Smartcard getSmartcard() {
		return smartcard;
	}

	public Systemuser getCreationSystemuser() {
		return creationSystemuser;
	}

	public Boolean getFixed() {
		return fixed;
	}

	public Boolean getFree() {
		return free;
	}

	public Boolean getClassBooked() {
		return classBooked;
	}

	public String getInternalRemark() {
		return internalRemark;
	}

	public String getExternalRemark() {
		return externalRemark;
	}

	public String getCallcenterComment() {
		return callcenterComment;
	}

	public Boolean getWarningRight() {
		return warningRight;
	}

	public Driver getDriver() {
		return driver;
	}
	
	public String getTan() {
		return tan;
	}

	public String getTempPin() {
		return tempPin;
	}

	public String getFreeDriver() {
		return freeDriver;
	}

	public String getInsurancePackageName() {
		return insurancePackageName;
	}

	public InsuranceType getInsuranceType() {
		return insuranceType;
	}

	public DateTime getReceivedInformationTimestampUtc() {
		return receivedInformationTimestampUtc;
	}

	public DateTime getImmovableTimestampUtc() {
		return immovableTimestampUtc;
	}
	
	public Boolean getImmovableTimestampReached() {
		return immovableTimestampReached;
	}

	public Double getPriceAsBooked() {
		return priceAsBooked;
	}
	
	public Boolean getAvailableForRideSharing() {
		return availableForRideSharing;
	}

	public String getDestination() {
		return destination;
	}

	public Boolean getSpontaneous() {
		return spontaneous;
	}

	public Boolean getSuppressSendingOfMessages() {
		return suppressSendingOfMessages;
	}

	public DateTime getCreationTimeStampUtc() {
		return creationTimeStampUtc;
	}

	public DateTime getLastChangedTimeStampUtc() {
		return lastChangedTimeStampUtc;
	}

	public DateTime getMainChangeTimestampUtc() {
		return mainChangeTimestampUtc;
	}
	
	public Systemuser getMainChangeSystemuser() {
		return mainChangeSystemuser;
	}
	
	public Systemuser getSystemuser() {
		return systemuser;
	}

	public ReservationStateType getState() {
		return state;
	}

	public UsageStateType getUsageState() {
		return usageState;
	}
	
	public void setUsageState(UsageStateType usageState) {
		this.usageState = usageState;
	}

	/**
	 * Mapping custom-field:value
	 * @return key = custom-field.id - value: custom-field-value
	 */
	public Map<Integer, CustomFieldValue> getCustomFieldValues() {
		return customFieldValues;
	}

	public Double getActualPrice() {
		return actualPrice;
	}

	public Double getMilage() {
		return milage;
	}
	
	public ReservationBehaviour getBehaviour(){
		return behaviour;
	}	

	public String getSmartAccessErrorIncidentId() {
		return smartAccessErrorIncidentId;
	}

	public DateTime getSmartAccessTokenAvailableTimestampUtc() {
		return smartAccessTokenAvailableTimestampUtc;
	}

	public SmartAccessData getSmartAccess() {
		return smartAccess;
	}

	@Override
	public String toString() {
		// Concatenates name=value pairs, printing null fields as "null" and nested objects through
		// their own toString; the UTC bounds are printed instead of the Date ones, state appears
		// under the label reservationState, and actualPrice, milage, behaviour, costInfo and the
		// smart access fields are not printed.
		return "Reservation [id=" + id + 
				", fromUtc=" + fromUtc + 
				", untilUtc=" + untilUtc +  
				", deviceCapabilities=" + deviceCapabilities +
				", item=" + item + 
				", kind=" + kind +
				", category=" + category + 
				", location=" + location + 
				", city=" + city + 
				", customer=" + customer +
				", bookingType=" + bookingType + 
				", smartcard=" + smartcard + 
				", creationSystemuser=" + creationSystemuser +
				", fixed=" + fixed + 
				", free=" + free + 
				", classBooked=" + classBooked + 
				", internalRemark=" + internalRemark + 
				", externalRemark=" + externalRemark + 
				", callcenterComment=" + callcenterComment + 
				", warningRight=" + warningRight + 
				", driver=" + driver + 
				", tan=" + tan + 
				", tempPin=" + tempPin + 
				", freeDriver=" + freeDriver + 
				", insurancePackageName=" + insurancePackageName +
				", insuranceType=" + insuranceType + 
				", receivedInformationTimestampUtc=" + receivedInformationTimestampUtc + 
				", immovableTimestampUtc=" + immovableTimestampUtc +
				", immovableTimestampReached=" + immovableTimestampReached +
				", priceAsBooked=" + priceAsBooked + 
				", availableForRideSharing=" + availableForRideSharing +
				", destination=" + destination + 
				", spontaneous=" + spontaneous +
				", suppressSendingOfMessages=" + suppressSendingOfMessages + 
				", creationTimeStampUtc=" + creationTimeStampUtc + 
				", lastChangedTimeStampUtc=" + lastChangedTimeStampUtc + 
				", mainChangeTimestampUtc=" + mainChangeTimestampUtc +
				", mainChangeSystemuser=" + mainChangeSystemuser +
				", systemuser=" + systemuser +
				", reservationState=" + state +
				", usageState=" + usageState + 
				", customFieldValues=" + customFieldValues +
				"]";
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, matching equals. For id 7 the result is 31 * 1 + 7 = 38, and a null
		// id gives 31, so all reservations without an id share one bucket.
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
		// Uses instanceof rather than a class comparison, so a subclass instance with the same id
		// also counts as equal.
		if (!(obj instanceof Reservation))
			return false;
		Reservation other = (Reservation) obj;
		// Compares ids only: two reservations with null ids are equal whatever their other fields,
		// and a null id never equals a set one.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	/**
	 * Splits the raw comma-separated string and trims each part, so " a, b " yields [a, b]. Null
	 * yields an empty list, and "a,,b" keeps an empty middle element. Trailing empty parts vanish
	 * because String.split drops them, so "a,b," gives [a, b].
	 */
	private ArrayList<String> getReceivedInformation(){
		ArrayList<String> receivedInfos = new ArrayList<String>();
		if(receivedInformation != null){
			String[] tokens = receivedInformation.split(",");
			for(String token : tokens){
				receivedInfos.add(token.trim());
			}
		}
		
		return receivedInfos;
	}
	
	public boolean hasImages(){
		// Returns false as soon as any of item, category or location is null, even if the others
		// have images; with all three set, one of them having images is enough.
		return item != null && category != null && location != null ?
				(item.hasImages() || category.hasImages() || location.hasImages()) :
				false;
	}

	/**
	 * Changing the id changes equals and hashCode, so a reservation held in a HashSet or as a
	 * HashMap key must be removed before and re-added after this call.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Updates only the Date bound; fromUtc is left as it was, and likewise for the other three
	 * bound setters.
	 */
	public void setFrom(Date from) {
		this.from = from;
	}

	public void setUntil(Date until) {
		this.until = until;
	}

	public void setFromUtc(DateTime fromUtc) {
		this.fromUtc = fromUtc;
	}

	public void setUntilUtc(DateTime untilUtc) {
		this.untilUtc = untilUtc;
	}

	public void setDeviceCapabilities(DeviceCapabilities deviceCapabilities) {
		this.deviceCapabilities = deviceCapabilities;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setCity(City city) {
		this.city = city;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setBookingType(BookingType bookingType) {
		this.bookingType = bookingType;
	}

	public void setSmartcard(Smartcard smartcard) {
		this.smartcard = smartcard;
	}

	public void setCreationSystemuser(Systemuser creationSystemuser) {
		this.creationSystemuser = creationSystemuser;
	}

	public void setFixed(Boolean fixed) {
		this.fixed = fixed;
	}

	public void setFree(Boolean free) {
		this.free = free;
	}

	public void setClassBooked(Boolean classBooked) {
		this.classBooked = classBooked;
	}

	public void setInternalRemark(String internalRemark) {
		this.internalRemark = internalRemark;
	}

	public void setExternalRemark(String externalRemark) {
		this.externalRemark = externalRemark;
	}

	public void setCallcenterComment(String callcenterComment) {
		this.callcenterComment = callcenterComment;
	}

	public void setWarningRight(Boolean warningRight) {
		this.warningRight = warningRight;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}

	public void setTan(String tan) {
		this.tan = tan;
	}

	public void setTempPin(String tempPin) {
		this.tempPin = tempPin;
	}

	public void setFreeDriver(String freeDriver) {
		this.freeDriver = freeDriver;
	}

	public void setInsurancePackageName(String insurancePackageName) {
		this.insurancePackageName = insurancePackageName;
	}

	public void setInsuranceType(InsuranceType insuranceType) {
		this.insuranceType = insuranceType;
	}

	/**
	 * Stores the raw string that the private splitter later parses; no trimming or validation
	 * happens here.
	 */
	public void setReceivedInformation(String receivedInformation) {
		this.receivedInformation = receivedInformation;
	}

	public void setReceivedInformationTimestampUtc(DateTime receivedInformationTimestampUtc) {
		this.receivedInformationTimestampUtc = receivedInformationTimestampUtc;
	}

	public void setImmovableTimestampUtc(DateTime immovableTimestampUtc) {
		this.immovableTimestampUtc = immovableTimestampUtc;
	}

	public void setImmovableTimestampReached(Boolean immovableTimestampReached) {
		this.immovableTimestampReached = immovableTimestampReached;
	}

	public void setPriceAsBooked(Double priceAsBooked) {
		this.priceAsBooked = priceAsBooked;
	}

	public void setAvailableForRideSharing(Boolean availableForRideSharing) {
		this.availableForRideSharing = availableForRideSharing;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setSpontaneous(Boolean spontaneous) {
		this.spontaneous = spontaneous;
	}

	public void setSuppressSendingOfMessages(Boolean suppressSendingOfMessages) {
		this.suppressSendingOfMessages = suppressSendingOfMessages;
	}

	public void setCreationTimeStampUtc(DateTime creationTimeStampUtc) {
		this.creationTimeStampUtc = creationTimeStampUtc;
	}

	public void setLastChangedTimeStampUtc(DateTime lastChangedTimeStampUtc) {
		this.lastChangedTimeStampUtc = lastChangedTimeStampUtc;
	}

	public void setMainChangeTimestampUtc(DateTime mainChangeTimestampUtc) {
		this.mainChangeTimestampUtc = mainChangeTimestampUtc;
	}

	public void setMainChangeSystemuser(Systemuser mainChangeSystemuser) {
		this.mainChangeSystemuser = mainChangeSystemuser;
	}

	public void setSystemuser(Systemuser systemuser) {
		this.systemuser = systemuser;
	}

	public void setState(ReservationStateType state) {
		this.state = state;
	}

	public void setActualPrice(Double actualPrice) {
		this.actualPrice = actualPrice;
	}

	public void setMilage(Double milage) {
		this.milage = milage;
	}

	public void setBehaviour(ReservationBehaviour behaviour) {
		this.behaviour = behaviour;
	}

	public void setCostInfo(PriceInfo costInfo) {
		this.costInfo = costInfo;
	}

	public void setCustomFieldValues(Map<Integer, CustomFieldValue> customFieldValues) {
		this.customFieldValues = customFieldValues;
	}
}
