/*
 * Translates smart access data between the Bluetooth protobuf types in SmartAccessMessages and the
 * REST API's entities and enums, in both directions. Most methods are stateless enum switches that
 * return null for any constant they do not map, so unmapped values reach callers as null.
 * fromGSMSmartAccessCommandOptions builds the outgoing command from the request options.
 * fromBLESmartAccessResponseHeader later takes those same options and the device's reply and
 * builds a SmartAccessCommandResult, using the private message mappers and the position converter.
 */
package com.zendavio.basebookingapp.smart_access_ble;

import com.zendavio.cocosoftrestapi.entities.c29_2.SmartAccessGpsPosition;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandOptions;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCondition;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessMessage;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessResult;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessSource;
import com.zendavio.iboxx_ble.SmartAccessMessages;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helper class for converting messages between BLE and GSM
 */
public class BLEConverter {

    /**
     * Only the trip start and end types are mapped, and any other device command type yields null.
     * A null argument throws NullPointerException, as any switch over an enum reference does.
     */
    public static SmartAccessCommand fromBLESmartAccessCommand(SmartAccessMessages.SmartAccessCommandType command) {

        switch (command) {
            case BEGIN_TRIP:
                return SmartAccessCommand.BeginTrip;
            case END_TRIP:
                return SmartAccessCommand.EndTrip;
            default:
                return null;
        }
    }

    /**
     * Inverse of fromBLESmartAccessCommand; any other command yields null.
     */
    public static SmartAccessMessages.SmartAccessCommandType fromGSMSmartAccessCommand(SmartAccessCommand command) {

        switch (command) {
            case BeginTrip:
                return SmartAccessMessages.SmartAccessCommandType.BEGIN_TRIP;
            case EndTrip:
                return SmartAccessMessages.SmartAccessCommandType.END_TRIP;
            default:
                return null;
        }
    }

    /**
     * Device constants name the satisfied state (IGNITION_OFF) while the API constants name only
     * the checked subject (Ignition). Unlisted values yield null.
     */
    public static SmartAccessCondition fromBLESmartAccessCondition(SmartAccessMessages.SmartAccessCondition condition) {

        switch (condition) {
            case IGNITION_OFF:
                return SmartAccessCondition.Ignition;
            case KEY_FOB_PRESENT:
                return SmartAccessCondition.KeyFob;
            case LOCATION_VALID:
                return SmartAccessCondition.Location;
            case PREVIOUS_TRIP_FINISHED:
                return SmartAccessCondition.PreviousTrip;
            case FUEL_LEVEL:
                return SmartAccessCondition.FuelLevel;
            case DOORS_CLOSED:
                return SmartAccessCondition.Doors;
            case CHARGE_ADAPTER_CONNECTED:
                return SmartAccessCondition.ChargeAdapter;
            case PRIMARY_CARD_PRESENT:
                return SmartAccessCondition.PrimaryCard;
            case SECONDARY_CARD_PRESENT:
                return SmartAccessCondition.SecondaryCard;
            default:
                return null;
        }
    }

    /**
     * Exact inverse of fromBLESmartAccessCondition for the nine shared conditions, so a round trip
     * returns the starting constant. Anything else yields null.
     */
    public static SmartAccessMessages.SmartAccessCondition fromGSMSmartAccessCondition(SmartAccessCondition condition) {

        switch (condition) {
            case Ignition:
                return SmartAccessMessages.SmartAccessCondition.IGNITION_OFF;
            case KeyFob:
                return SmartAccessMessages.SmartAccessCondition.KEY_FOB_PRESENT;
            case PrimaryCard:
                return SmartAccessMessages.SmartAccessCondition.PRIMARY_CARD_PRESENT;
            case SecondaryCard:
                return SmartAccessMessages.SmartAccessCondition.SECONDARY_CARD_PRESENT;
            case PreviousTrip:
                return SmartAccessMessages.SmartAccessCondition.PREVIOUS_TRIP_FINISHED;
            case Location:
                return SmartAccessMessages.SmartAccessCondition.LOCATION_VALID;
            case FuelLevel:
                return SmartAccessMessages.SmartAccessCondition.FUEL_LEVEL;
            case Doors:
                return SmartAccessMessages.SmartAccessCondition.DOORS_CLOSED;
            case ChargeAdapter:
                return SmartAccessMessages.SmartAccessCondition.CHARGE_ADAPTER_CONNECTED;
            default:
                return null;
        }
    }

    /**
     * Translates the device's answer to a reservation token write. Unlisted values return null.
     */
    public static SmartAccessMessage fromBLETokenResponseMessage(SmartAccessMessages.TokenResponse.TokenResponseMessage message) {

        switch (message) {
            case RESERVATION_IS_CANCELLED:
                return SmartAccessMessage.reservation_cancelled;
            case RESERVATION_INFO_IN_DEVICE_HAS_BEEN_UPDATED:
                return SmartAccessMessage.reservation_updated;
            case RESERVATION_INFO_HAS_BEEN_ADDED_TO_DEVICE:
                return SmartAccessMessage.reservation_added;
            case RESERVATION_INFO_IN_DEVICE_WAS_NEWER:
                return SmartAccessMessage.reservation_was_newer;
            case CORRUPT_TOKEN:
                return SmartAccessMessage.corrupt_token;
            case GENERAL_TOKEN_ERROR:
                return SmartAccessMessage.general_token_error;
            default:
                return null;
        }
    }

    /**
     * The command type is converted, and each requested ignore condition is appended in list
     * order. A null ignore list produces a command with no ignore conditions. The options object
     * itself must not be null.
     */
    public static SmartAccessMessages.SmartAccessCommand fromGSMSmartAccessCommandOptions(SmartAccessCommandOptions options) {

        SmartAccessMessages.SmartAccessCommand.Builder smartAccessCommandBuilder = SmartAccessMessages.SmartAccessCommand.newBuilder();

        SmartAccessMessages.SmartAccessCommandType type = fromGSMSmartAccessCommand(options.getCommand());
        smartAccessCommandBuilder.setType(type);

        if (options.getIgnoreConditions() != null) {
            for (SmartAccessCondition ignoredCondition : options.getIgnoreConditions()) {
                // Entries are converted one to one, so a duplicate in the options appears twice in
                // the command.
                smartAccessCommandBuilder.addIgnoreConditions(fromGSMSmartAccessCondition(ignoredCondition));
            }
        }

        return smartAccessCommandBuilder.build();
    }

    /**
     * Unlike the other mappers, unrecognized statuses map to Unknown instead of null.
     */
    public static SmartAccessResult fromBLESmartAccessResponseStatus(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseStatus smartAccessResponseStatus) {

        switch (smartAccessResponseStatus) {
            case OK:
                return SmartAccessResult.Accepted;
            case ERROR:
                return SmartAccessResult.Rejected;
            default:
                return SmartAccessResult.Unknown;
        }
    }

    /**
     * The options supply the command and the requested ignore list. The header supplies status,
     * messages, conditions, execution time and device status.
     */
    public static SmartAccessCommandResult fromBLESmartAccessResponseHeader(SmartAccessCommandOptions smartAccessCommandOptions, SmartAccessMessages.SmartAccessResponseHeader header) {

        SmartAccessCommandResult.Builder smartAccessCommandResultBuilder = new SmartAccessCommandResult.Builder();

        SmartAccessMessages.SmartAccessResponse response = header.getResponse();

        // Both levels must report OK: the header's request status and the inner response status.
        // Any other combination, including an OK header around a failed response, is Rejected.
        if (header.getRequestStatus() == SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseStatus.OK &&
                response.getStatus() == SmartAccessMessages.SmartAccessResponse.SmartAccessResponseStatus.OK) {
            smartAccessCommandResultBuilder.setSmartAccessResult(SmartAccessResult.Accepted);
        } else {
            smartAccessCommandResultBuilder.setSmartAccessResult(SmartAccessResult.Rejected);
        }

        // Header messages come before response messages. An unmapped entry is added as null rather
        // than skipped, so the list can hold nulls.
        ArrayList<SmartAccessMessage> messages = new ArrayList<>();

        for (SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseHeaderMessage smartAccessResponseHeaderMessage : header.getMessagesList()) {
            messages.add(fromBLESmartAccessResponseHeaderMessage(smartAccessResponseHeaderMessage));
        }

        for (SmartAccessMessages.SmartAccessResponseMessage smartAccessResponseMessage : response.getMessagesList()) {
            messages.add(fromBLESmartAccessResponseMessage(smartAccessResponseMessage));
        }

        smartAccessCommandResultBuilder.setCommand(smartAccessCommandOptions.getCommand());
        smartAccessCommandResultBuilder.setSmartAccessSource(SmartAccessSource.Bluetooth);
        smartAccessCommandResultBuilder.setDeviceMessages(messages);

        ArrayList<SmartAccessCondition> ignorableConditions = new ArrayList<>();
        ArrayList<SmartAccessCondition> ignoredConditions = new ArrayList<>();
        ArrayList<SmartAccessCondition> failedConditions = new ArrayList<>();

        // Passed on unchanged and may be null; it records what was requested, while
        // ignoredConditions records what the device reports it ignored.
        ArrayList<SmartAccessCondition> ignoreConditions = smartAccessCommandOptions.getIgnoreConditions();

        for (SmartAccessMessages.SmartAccessFailedCondition smartAccessFailedCondition : response.getConditionsList()) {

            SmartAccessCondition condition = fromBLESmartAccessCondition(smartAccessFailedCondition.getCondition());

            // A failure the device flags as overwritable is listed as ignorable, and any other as
            // failed. An unmapped condition is added as null.
            if (smartAccessFailedCondition.getOverwritable()) {
                ignorableConditions.add(condition);
            } else {
                failedConditions.add(condition);
            }
        }

        for (SmartAccessMessages.SmartAccessCondition smartAccessCondition : response.getIgnoredConditionsList()) {
            ignoredConditions.add(fromBLESmartAccessCondition(smartAccessCondition));
        }

        try {
            // The value is read as seconds since the Unix epoch. Zero is treated as absent and
            // replaced with the current UTC time.
            int execution_time = header.getExecutionTime();

            if (execution_time == 0) {
                smartAccessCommandResultBuilder.setExecutionTimeUtc(DateTime.now(DateTimeZone.UTC));
            } else {
                // The long multiplier keeps the product from overflowing int. For example,
                // 1,700,000,000 seconds times 1000L gives 1,700,000,000,000 ms, whereas int
                // arithmetic would wrap. The DateTime uses the default zone but denotes the same
                // instant.
                smartAccessCommandResultBuilder.setExecutionTimeUtc(new DateTime(execution_time * 1000L));
            }

        } catch (Exception e) {
            // This fallback uses the default time zone rather than UTC.
            smartAccessCommandResultBuilder.setExecutionTimeUtc(DateTime.now());
        }

        smartAccessCommandResultBuilder.setIgnoredConditions(ignoredConditions);
        smartAccessCommandResultBuilder.setIgnoreConditions(ignoreConditions);
        smartAccessCommandResultBuilder.setFailedConditions(failedConditions);
        smartAccessCommandResultBuilder.setIgnorableConditions(ignorableConditions);

        // With device status present, the GPS position is set and reservation use follows whether
        // the status has a start value. Without it, no position is set and the reservation counts
        // as used.
        if (response.hasDeviceStatus()) {
            smartAccessCommandResultBuilder.setGpsPosition(fromBLESmartAccessDevicePosition(response.getDeviceStatus().getPosition()));
            smartAccessCommandResultBuilder.setReservationWasUsed(response.getDeviceStatus().hasStart());
        } else {
            smartAccessCommandResultBuilder.setReservationWasUsed(true);
        }

        return smartAccessCommandResultBuilder.build();
    }

    public static SmartAccessGpsPosition fromBLESmartAccessDevicePosition(SmartAccessMessages.SmartAccessDevicePosition smartAccessDevicePosition) {
        // Values are passed by position with longitude before latitude, so this order must match
        // the SmartAccessGpsPosition constructor.
        return new SmartAccessGpsPosition(smartAccessDevicePosition.getTimestamp(),
                smartAccessDevicePosition.getLongitude(),
                smartAccessDevicePosition.getLatitude(),
                smartAccessDevicePosition.getQuality(),
                smartAccessDevicePosition.getSatellitesInUse(),
                smartAccessDevicePosition.getMetersDrivenSinceLastFix(),
                smartAccessDevicePosition.getHdop());
    }

    /**
     * Maps per-command response messages, and the null check keeps the switch from throwing.
     * USER_ACCESS_HAS_UNKNOWN_ORGA and USER_ACCESS_HAS_UNKNOWN_USER_TYPE both become unknown.
     * GENERAL_ERROR becomes general_message_error, which is distinct from the header-level error.
     */
    private static SmartAccessMessage fromBLESmartAccessResponseMessage(SmartAccessMessages.SmartAccessResponseMessage smartAccessResponseMessage) {

        if (smartAccessResponseMessage == null) return null;

        switch (smartAccessResponseMessage) {
            case TOO_LATE_BEGIN_UNTIL:
                return SmartAccessMessage.too_late_begin_until;
            case TOO_EARLY_BEGIN:
                return SmartAccessMessage.too_early_begin;
            case TOO_LATE_END:
                return SmartAccessMessage.too_late_end;
            case ALREADY_IN_TRIP:
                return SmartAccessMessage.already_in_trip;
            case TOO_EARLY_BUT_ALREADY_RUNNING:
                return SmartAccessMessage.too_early_but_already_running;
            case ALREADY_IN_ANOTHER_TRIP:
                return SmartAccessMessage.already_in_another_trip;
            case PREVIOUS_TRIP_HAS_BEEN_TERMINATED:
                return SmartAccessMessage.previous_trip_has_been_terminated;
            case CONDITIONS_NOT_MET:
                return SmartAccessMessage.conditions_not_met;
            case CONDITIONS_HAVE_BEEN_IGNORED:
                return SmartAccessMessage.conditions_have_been_ignored;
            case NOT_IN_TRIP:
                return SmartAccessMessage.not_in_trip;
            case IN_LOCATION_CHECK:
                return SmartAccessMessage.in_location_check;
            case KEY_ALREADY_REMOVED:
                return SmartAccessMessage.key_already_removed;
            case GENERAL_ERROR:
                return SmartAccessMessage.general_message_error;
            case USER_ACCESS_IS_BLOCKED:
                return SmartAccessMessage.access_card_blocked;
            case USER_ACCESS_HAS_UNKNOWN_ORGA:
                return SmartAccessMessage.unknown;
            case USER_ACCESS_HAS_UNKNOWN_USER_TYPE:
                return SmartAccessMessage.unknown;
            case RESERVATION_IS_CANCELLED:
                return SmartAccessMessage.reservation_cancelled;
            default:
                return null;
        }
    }

    /**
     * Maps envelope-level messages. GENERAL_ERROR becomes general_header_message_error and
     * CORRUPT_COMMAND becomes unknown_command.
     */
    private static SmartAccessMessage fromBLESmartAccessResponseHeaderMessage(SmartAccessMessages.SmartAccessResponseHeader.SmartAccessResponseHeaderMessage smartAccessResponseHeaderMessage) {

        if (smartAccessResponseHeaderMessage == null) return null;

        switch (smartAccessResponseHeaderMessage) {
            case UNKNOWN_TYPE:
                return SmartAccessMessage.unknown;
            case WRONG_SIGNATURE:
                return SmartAccessMessage.wrong_signature;
            case CORRUPT_COMMAND:
                return SmartAccessMessage.unknown_command;
            case GENERAL_ERROR:
                return SmartAccessMessage.general_header_message_error;
            default:
                return null;
        }
    }
}
