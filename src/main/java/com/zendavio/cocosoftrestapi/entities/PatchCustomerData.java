package com.zendavio.cocosoftrestapi.entities;

/**
 * Body of a customer patch. Only non-null fields are sent, and the app sets none, so the patch is
 * empty.
 */
public class PatchCustomerData {
}
