/*
 * Holds a public, mutable list of fragments and nothing else.
 */
package com.alteno.gammapixapp;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SectionsPagerAdapterData {

    public ArrayList<Fragment> fragmentList;
}
