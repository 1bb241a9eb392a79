/*
 * Lists each message a smart access device can report, one constant per message, named in lower
 * case with underscores.
 */
package com.zendavio.cocosoftrestapi.enums.smart_access;

/**
 * Message of a smart access device. The declaration order decides which message is shown first.
 */
public enum SmartAccessMessage {
    /**
     * Unknown has ordinal 0, and adding, removing or moving a constant shifts every later ordinal
     * and with it the order in which messages are shown.
     */
    unknown,
    access_card_blocked,
    access_card_invalid_organisation,
    access_card_invalid_type,
    key_already_removed,
    too_late_end,
    not_in_trip,
    already_in_another_trip,
    corrupt_token,
    too_early_begin,
    general_token_error,
    general_header_message_error,
    general_message_error,
    unknown_command,
    wrong_signature,
    reservation_cancelled,
    too_late_begin_until,
    valid_until_sms_expired,
    in_location_check,
    conditions_not_met,
    conditions_have_been_ignored,
    already_in_trip,
    too_early_but_already_running,
    previous_trip_has_been_terminated,
    reservation_updated,
    reservation_added,
    reservation_was_newer
}
