package com.quarotor.branded;

import androidx.fragment.app.Fragment;

/**
 * The base of the app's own screens.
 */
public class BrandedFragment extends Fragment {
}
