/*
 * Records the outcome of one smart access command: the command, its result and source, device
 * messages, condition lists split into ignore, ignorable, failed and ignored, execution time, GPS
 * position and two GPS transmit times. Instances come from the Builder, from the public
 * constructor or from a Parcel through CREATOR, and writeToParcel and the Parcel constructor must
 * handle the fields in the same order. The public constructor and the Builder leave the two GPS
 * transmit times null until their setters run. The has methods treat null and empty lists alike,
 * while the sorted getters and areConditionsEqual expect non-null lists.
 */
package com.zendavio.cocosoftrestapi.entities.smart_access;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.entities.c29_2.SmartAccessGpsPosition;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCondition;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessMessage;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessResult;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessSource;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;

public class SmartAccessCommandResult implements Parcelable {

    private SmartAccessCommand command;
    private ArrayList<SmartAccessCondition> ignoreConditions;
    private String smartAccessId;
    private ArrayList<SmartAccessMessage> deviceMessages;
    private SmartAccessResult smartAccessResult;
    private SmartAccessSource smartAccessSource;
    private DateTime executionTimeUtc;
    private ArrayList<SmartAccessCondition> ignorableConditions;
    private ArrayList<SmartAccessCondition> failedConditions;
    private ArrayList<SmartAccessCondition> ignoredConditions;
    private SmartAccessGpsPosition gpsPosition;
    private boolean reservationWasUsed;
    private DateTime gpsPositionTransmittedTime;
    private DateTime gpsPositionTransmitFirstTry;

    /**
     * Stores every argument as given, lists by reference, and leaves the two GPS transmit times
     * null. The argument order puts ignorableConditions before executionTimeUtc, the reverse of
     * the field order, and build passes them in argument order.
     */
    public SmartAccessCommandResult(SmartAccessCommand command, ArrayList<SmartAccessCondition> ignoreConditions,
                                    String smartAccessId, ArrayList<SmartAccessMessage> deviceMessages,
                                    SmartAccessResult smartAccessResult, SmartAccessSource smartAccessSource,
                                    ArrayList<SmartAccessCondition> ignorableConditions, DateTime executionTimeUtc,
                                    ArrayList<SmartAccessCondition> failedConditions,
                                    ArrayList<SmartAccessCondition> ignoredConditions,
                                    SmartAccessGpsPosition gpsPosition, boolean reservationWasUsed) {

        this.command = command;
        this.ignoreConditions = ignoreConditions;
        this.smartAccessId = smartAccessId;
        this.deviceMessages = deviceMessages;
        this.smartAccessResult = smartAccessResult;
        this.smartAccessSource = smartAccessSource;
        this.ignorableConditions = ignorableConditions;
        this.executionTimeUtc = executionTimeUtc;
        this.failedConditions = failedConditions;
        this.ignoredConditions = ignoredConditions;
        this.gpsPosition = gpsPosition;
        this.reservationWasUsed = reservationWasUsed;
    }

    public DateTime getExecutionTimeUtc() {
        return executionTimeUtc;
    }

    public SmartAccessCommand getCommand() {

        return command;
    }

    public ArrayList<SmartAccessCondition> getIgnoreConditions() {
        return ignoreConditions;
    }

    public String getSmartAccessId() {
        return smartAccessId;
    }

    /**
     * Returns the stored list itself in stored order; getDeviceMessagesSorted gives a sorted copy
     * instead.
     */
    public ArrayList<SmartAccessMessage> getDeviceMessages() {
        return deviceMessages;
    }

    /**
     * Copies the list before sorting so the stored deviceMessages keep their order; the sort uses
     * the natural ordering of SmartAccessMessage. A null list makes the copy constructor throw
     * NullPointerException.
     */
    public ArrayList<SmartAccessMessage> getDeviceMessagesSorted() {

        ArrayList<SmartAccessMessage> result = new ArrayList<>(deviceMessages);
        Collections.sort(result);

        return result;
    }

    public SmartAccessResult getSmartAccessResult() {
        return smartAccessResult;
    }

    public SmartAccessSource getSmartAccessSource() {
        return smartAccessSource;
    }

    public ArrayList<SmartAccessCondition> getIgnorableConditions() {
        return ignorableConditions;
    }

    /**
     * Same copy-then-sort as getDeviceMessagesSorted, here on ignorableConditions, which must be
     * non-null.
     */
    public ArrayList<SmartAccessCondition> getIgnorableConditionsSorted() {

        ArrayList<SmartAccessCondition> result = new ArrayList<>(ignorableConditions);
        Collections.sort(result);

        return result;
    }

    public ArrayList<SmartAccessCondition> getFailedConditions() {
        return failedConditions;
    }

    /**
     * Sorted copy of failedConditions; the stored list is not reordered and must be non-null.
     */
    public ArrayList<SmartAccessCondition> getFailedConditionsSorted() {

        ArrayList<SmartAccessCondition> result = new ArrayList<>(failedConditions);
        Collections.sort(result);

        return result;
    }

    public ArrayList<SmartAccessCondition> getIgnoredConditions() {
        return ignoredConditions;
    }

    /**
     * Null and empty both count as having none, so callers need no separate null check.
     */
    public boolean hasIgnoreConditions() {
        return ignoreConditions != null && !ignoreConditions.isEmpty();
    }

    /**
     * Compares the failed and ignorable lists with ArrayList.equals, which is order sensitive: [A,
     * B] against [B, A] gives false even with the same members. Both of this object's lists must
     * be non-null; the other object's may be null and then simply compare unequal. Ignore and
     * ignored lists are not compared.
     */
    public boolean areConditionsEqual(SmartAccessCommandResult other) {

        return this.failedConditions.equals(other.getFailedConditions())
                && this.ignorableConditions.equals(other.getIgnorableConditions());
    }

    public boolean hasFailedConditions() {
        return failedConditions != null && !failedConditions.isEmpty();
    }

    /**
     * Null-safe like hasIgnoreConditions, whereas getIgnorableConditionsSorted throws on a null
     * list.
     */
    public boolean hasIgnorableConditions() {
        return ignorableConditions != null && !ignorableConditions.isEmpty();
    }

    public boolean hasIgnoredConditions() {
        return ignoredConditions != null && !ignoredConditions.isEmpty();
    }

    public SmartAccessGpsPosition getGpsPosition() {
        return gpsPosition;
    }

    public void setGpsPosition(SmartAccessGpsPosition gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    /**
     * The flag is false unless set by the public constructor, a Builder, a Parcel or the setter
     * below.
     */
    public boolean isReservationWasUsed() {
        return reservationWasUsed;
    }

    public void setReservationWasUsed(boolean reservationWasUsed) {
        this.reservationWasUsed = reservationWasUsed;
    }

    public DateTime getGpsPositionTransmittedTime() {
        return gpsPositionTransmittedTime;
    }

    public void setGpsPositionTransmittedTime(DateTime gpsPositionTransmittedTime) {
        this.gpsPositionTransmittedTime = gpsPositionTransmittedTime;
    }

    public DateTime getGpsPositionTransmitFirstTry() {
        return gpsPositionTransmitFirstTry;
    }

    public void setGpsPositionTransmitFirstTry(DateTime gpsPositionTransmitFirstTry) {
        this.gpsPositionTransmitFirstTry = gpsPositionTransmitFirstTry;
    }

    @Override
    public String toString() {
        // Joins every field, including the two GPS transmit times, with nulls printed as null and
        // smartAccessId wrapped in single quotes.
        final StringBuffer sb = new StringBuffer("SmartAccessCommandResult{");
        sb.append("command=").append(command);
        sb.append(", ignoreConditions=").append(ignoreConditions);
        sb.append(", smartAccessId='").append(smartAccessId).append('\'');
        sb.append(", deviceMessages=").append(deviceMessages);
        sb.append(", smartAccessResult=").append(smartAccessResult);
        sb.append(", smartAccessSource=").append(smartAccessSource);
        sb.append(", ignorableConditions=").append(ignorableConditions);
        sb.append(", failedConditions=").append(failedConditions);
        sb.append(", ignoredConditions=").append(ignoredConditions);
        sb.append(", gpsPosition=").append(gpsPosition);
        sb.append(", reservationWasUsed=").append(reservationWasUsed);
        sb.append(", gpsPositionTransmittedTime=").append(gpsPositionTransmittedTime);
        sb.append(", gpsPositionTransmitFirstTry=").append(gpsPositionTransmitFirstTry);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enums go out as ordinals with -1 for null, lists through writeList, the Joda DateTime values
     * as Serializable, which also accepts null, and the boolean as one byte. The order of calls is
     * the wire format read back by the Parcel constructor, so a new field must be added at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, a null command writes -1 and the constant at index 2 writes 2; reordering
        // or inserting constants in SmartAccessCommand changes which constant an ordinal maps to.
        dest.writeInt(this.command == null ? -1 : this.command.ordinal());
        dest.writeList(this.ignoreConditions);
        dest.writeString(this.smartAccessId);
        dest.writeList(this.deviceMessages);
        dest.writeInt(this.smartAccessResult == null ? -1 : this.smartAccessResult.ordinal());
        dest.writeInt(this.smartAccessSource == null ? -1 : this.smartAccessSource.ordinal());
        dest.writeList(this.ignorableConditions);
        dest.writeList(this.failedConditions);
        dest.writeList(this.ignoredConditions);
        dest.writeSerializable(this.executionTimeUtc);
        dest.writeParcelable(this.gpsPosition, flags);
        dest.writeSerializable(this.gpsPositionTransmittedTime);
        dest.writeSerializable(this.gpsPositionTransmitFirstTry);
        dest.writeByte(this.reservationWasUsed ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected SmartAccessCommandResult(Parcel in) {

        int tmpCommand = in.readInt();
        // -1 maps back to null; any other value indexes values(), so an ordinal outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        this.command = (tmpCommand == -1) ? null : SmartAccessCommand.values()[tmpCommand];

        // Each list is allocated before readList fills it, so after unparcelling all four
        // condition lists and deviceMessages are non-null even when null was written; a null list
        // therefore round-trips as an empty one.
        this.ignoreConditions = new ArrayList<SmartAccessCondition>();
        in.readList(ignoreConditions, SmartAccessCondition.class.getClassLoader());

        this.smartAccessId = in.readString();

        this.deviceMessages = new ArrayList<SmartAccessMessage>();
        in.readList(deviceMessages, SmartAccessMessage.class.getClassLoader());

        int tmpSmartAccessResult = in.readInt();
        this.smartAccessResult = (tmpSmartAccessResult == -1) ? null : SmartAccessResult.values()[tmpSmartAccessResult];

        int tmpSmartAccessSource = in.readInt();
        this.smartAccessSource = (tmpSmartAccessSource == -1) ? null : SmartAccessSource.values()[tmpSmartAccessSource];

        this.ignorableConditions = new ArrayList<>();
        in.readList(ignorableConditions, SmartAccessCondition.class.getClassLoader());
        this.failedConditions = new ArrayList<>();
        in.readList(failedConditions, SmartAccessCondition.class.getClassLoader());
        this.ignoredConditions = new ArrayList<>();
        in.readList(ignoredConditions, SmartAccessCondition.class.getClassLoader());

        // The cast is needed because readSerializable returns Serializable; a null written by
        // writeSerializable reads back as null.
        this.executionTimeUtc = (DateTime) in.readSerializable();
        this.gpsPosition = in.readParcelable(SmartAccessGpsPosition.class.getClassLoader());

        this.gpsPositionTransmittedTime = (DateTime) in.readSerializable();
        this.gpsPositionTransmitFirstTry = (DateTime) in.readSerializable();
        // Any non-zero byte reads as true, matching the 1 or 0 written.
        this.reservationWasUsed = in.readByte() != 0;
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Creator<SmartAccessCommandResult> CREATOR = new Creator<SmartAccessCommandResult>() {
        @Override
        public SmartAccessCommandResult createFromParcel(Parcel source) {
            return new SmartAccessCommandResult(source);
        }

        @Override
        public SmartAccessCommandResult[] newArray(int size) {
            return new SmartAccessCommandResult[size];
        }
    };

    /**
     * Collects values through chained setters and hands them to the public constructor in build.
     * Fields left unset stay null, or false for reservationWasUsed, and build does not check them.
     * It has no setters for the two GPS transmit times; set those on the built result.
     */
    public static class Builder {

        private SmartAccessCommand command;
        private ArrayList<SmartAccessCondition> ignoreConditions;
        private String smartAccessId;
        private ArrayList<SmartAccessMessage> deviceMessages;
        private SmartAccessResult smartAccessResult;
        private SmartAccessSource smartAccessSource;
        private DateTime executionTimeUtc;
        private ArrayList<SmartAccessCondition> ignorableConditions;
        private ArrayList<SmartAccessCondition> failedConditions;
        private ArrayList<SmartAccessCondition> ignoredConditions;
        private SmartAccessGpsPosition gpsPosition;
        private boolean reservationWasUsed;

        public Builder setCommand(SmartAccessCommand command) {
            this.command = command;
            return this;
        }

        public Builder setIgnoreConditions(ArrayList<SmartAccessCondition> ignoreConditions) {
            this.ignoreConditions = ignoreConditions;
            return this;
        }

        public Builder setSmartAccessId(String smartAccessId) {
            this.smartAccessId = smartAccessId;
            return this;
        }

        public Builder setDeviceMessages(ArrayList<SmartAccessMessage> deviceMessages) {
            this.deviceMessages = deviceMessages;
            return this;
        }

        public Builder setSmartAccessResult(SmartAccessResult smartAccessResult) {
            this.smartAccessResult = smartAccessResult;
            return this;
        }

        public Builder setSmartAccessSource(SmartAccessSource smartAccessSource) {
            this.smartAccessSource = smartAccessSource;
            return this;
        }

        public Builder setExecutionTimeUtc(DateTime executionTimeUtc) {
            this.executionTimeUtc = executionTimeUtc;
            return this;
        }

        public Builder setIgnorableConditions(ArrayList<SmartAccessCondition> ignorableConditions) {
            this.ignorableConditions = ignorableConditions;
            return this;
        }

        public Builder setFailedConditions(ArrayList<SmartAccessCondition> failedConditions) {
            this.failedConditions = failedConditions;
            return this;
        }

        public Builder setIgnoredConditions(ArrayList<SmartAccessCondition> ignoredConditions) {
            this.ignoredConditions = ignoredConditions;
            return this;
        }

        public Builder setGpsPosition(SmartAccessGpsPosition gpsPosition) {
            this.gpsPosition = gpsPosition;
            return this;
        }

        public Builder setReservationWasUsed(boolean reservationWasUsed) {
            this.reservationWasUsed = reservationWasUsed;
            return this;
        }

        /**
         * Each call creates a new result, but lists are passed by reference, so results built from
         * one Builder share the same list objects.
         */
        public SmartAccessCommandResult build() {
            return new SmartAccessCommandResult(command, ignoreConditions, smartAccessId, deviceMessages,
                    smartAccessResult, smartAccessSource, ignorableConditions, executionTimeUtc,
                    failedConditions, ignoredConditions, gpsPosition, reservationWasUsed);
        }
    }
}
