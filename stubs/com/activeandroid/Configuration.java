// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The database name and the model classes whose tables ActiveAndroid.initialize makes. */
public final class Configuration {

    static final String DEFAULT_DATABASE_NAME = "Application.db";

    final Context context;
    final String databaseName;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = Collections.unmodifiableList(modelClasses);
    }

    public static final class Builder {

        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            for (Class<? extends Model> type : classes) {
                modelClasses.add(type);
            }
            return this;
        }

        /** The name is the manifest's AA_DB_NAME meta-data when there is one, else Application.db. */
        public Configuration create() {
            return new Configuration(context, databaseName(), new ArrayList<>(modelClasses));
        }

        private String databaseName() {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                    return info.metaData.getString("AA_DB_NAME");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // fall through to the default name
            }
            return DEFAULT_DATABASE_NAME;
        }
    }
}
