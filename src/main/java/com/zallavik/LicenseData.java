/*
 * Holds one license's signature, type, trial and air-gap flags, feature and custom-field lists,
 * validity and maintenance times, consumption and activation counts, customer and product as a
 * value object whose getters and builder Lombok generates.
 */
package com.zallavik;

import com.zallavik.model.CustomField;
import com.zallavik.model.Customer;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;

@Value
@SuperBuilder
public class LicenseData {

    String licenseSignature;

    LicenseType licenseType;

    boolean isTrial;

    List<LicenseFeature> productFeatures;

    List<CustomField> customFields;

    /**
     * Held as a zoned point in time rather than a length of time, as is the maintenance period
     * below.
     */
    ZonedDateTime validityPeriod;

    ZonedDateTime maintenancePeriod;

    int totalConsumptions;

    int maxConsumptions;

    int maxActivations;

    int timesActivated;

    Customer customer;

    Product productDetails;

    boolean isAirGapped;
}
