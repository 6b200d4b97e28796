// Stand-in for the licence kit's Product (the kit is not available here): only the type LicenseData
// holds.
package com.zallavik.model;

public class Product {
}
