package com.pririrex.piptec.providers;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * The icons of the icon packs: one row per drawable and group.
 */
public class IconPacksProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        return "com.pririrex.materialthings.icon-packs.sqlite";
    }

    @Table(IconPacks.TABLE_NAME)
    public interface IconPacks extends BaseTable {

        String TABLE_NAME = "icon_packs";

        /**
         * The index of the group in {@code R.array.icon_packs}, or -1 for the drawables of
         * {@code R.array.icon_pack} that no group holds.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_GROUP_ID = "group_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";

        /**
         * The drawable's resource id.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_RES_ID = "res_id";
    }

}
