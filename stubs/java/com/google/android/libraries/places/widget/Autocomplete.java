// Stand-in for the Places SDK com.google.android.libraries.places.widget.Autocomplete: builds the Intent for the
// stand-in AutocompleteActivity and reads its result. All of the stand-in's places are US establishments, so
// setCountry("US") and setTypeFilter(ESTABLISHMENT) leave the choice as it is.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_BOUNDS = "places.bounds";
    static final String EXTRA_PLACE = "places.place";
    static final String EXTRA_STATUS = "places.status";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final ArrayList<Place.Field> fields;
        private RectangularBounds restriction;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public IntentBuilder setLocationRestriction(RectangularBounds bounds) {
            restriction = bounds;
            return this;
        }

        public IntentBuilder setCountry(String country) {
            return this;
        }

        public IntentBuilder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_FIELDS, fields);
            if (restriction != null) {
                intent.putExtra(EXTRA_BOUNDS, new double[]{restriction.getSouthwest().latitude,
                        restriction.getSouthwest().longitude, restriction.getNortheast().latitude,
                        restriction.getNortheast().longitude});
            }
            return intent;
        }
    }
}
