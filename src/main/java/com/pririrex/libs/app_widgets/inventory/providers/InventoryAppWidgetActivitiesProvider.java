package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * The activities in the slots of the inventory app widgets: one row per filled slot.
 */
public class InventoryAppWidgetActivitiesProvider extends SimpleProvider {
    public static final String UUID = "5b0e4f7c-2d51-4f0a-9a57-f26c9f3d0b21";

    @Override
    protected String getDatabaseFileName() {
        return "inventory-app-widget.activities." + UUID;
    }

    @Table("InventoryAppWidgetActivities")
    public interface InventoryAppWidgetActivities extends BaseTable {
        @Column(type = Column.Type.INTEGER)
        String COLUMN_APP_WIDGET_ID = "app_widget_id";

        /**
         * The slot's index in the widget's theme, from {@code 0}.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_ITEM_ORDER = "item_order";

        @Column(type = Column.Type.TEXT)
        String COLUMN_PACKAGE = "package";

        @Column(type = Column.Type.TEXT)
        String COLUMN_CLASS = "class";

        /**
         * The activity's icon, from the app's launcher activity provider.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_ICON_URI = "icon_uri";
    }//InventoryAppWidgetActivities

    /**
     * @return the operation which deletes the rows of the app widget.
     */
    public static ContentProviderOperation getCpoToDeleteActivities(Context context, int appWidgetId) {
        return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class))
                .withSelection(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?",
                        new String[]{Integer.toString(appWidgetId)})
                .build();
    }//getCpoToDeleteActivities()
}//class InventoryAppWidgetActivitiesProvider
