package com.zendavio.basebookingapp.tools.onboarding.entities;

/**
 * Payload of the payment step: the card token made by Stripe and the card owner's name.
 */
public class StripePayload {

    private String tokenId;
    private String owner;

    public StripePayload(String tokenId, String owner) {
        this.tokenId = tokenId;
        this.owner = owner;
    }
}
