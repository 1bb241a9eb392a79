package com.zendavio.basebookingapp.analytics;

/**
 * Actions of the tracked UX events. The name is sent as it is.
 */
public enum AnalyticsUXAction {
    app_start,
    booking_parameters_changed,
    booking_parameters_init,
    booking_parameters_mode_changed,
    contact_address_clicked,
    contact_email_clicked,
    contact_facebook_clicked,
    contact_gplus_clicked,
    contact_instagram_clicked,
    contact_linkedin_clicked,
    contact_phone_clicked,
    contact_rate_clicked,
    contact_twitter_clicked,
    contact_website_clicked,
    fab_clicked_layer_element,
    fab_clicked_map_element,
    login_additional_content_button_clicked,
    login_login_button_clicked,
    login_try_button_clicked,
    map_element_list_clicked,
    map_element_list_item_clicked,
    map_filter_changed,
    map_filter_clicked,
    map_offer_selected,
    map_search_clicked,
    map_settings_changed,
    map_settings_clicked,
    marker_selected_layer_element,
    marker_selected_map_element,
    message_of_the_day_clicked,
    price_details_clicked,
    privacy_settings_changed,
    search_address_selected,
    search_map_element_selected
}
