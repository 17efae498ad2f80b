/*
 * Defines a per-source metadata table for media items and creates or updates it at construction:
 * the constructor opens the table, then adds the guid and name/size indexes. The column list and
 * the flag list are each built by joining a fixed sequence of protected getters. Subclasses widen
 * the schema by overriding getters such as getColumns or getBaseColumnFlags. The ItemAccessor
 * methods answer with column names of this table and expose it through getTable, while upgrade
 * adds columns to an existing table depending on the stored version string.
 */
package app.mediametadata;

import app.dialog.PlatformLocator;

import com.gallavio.client.source.ItemAccessor;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table storing the metadata of media items (paths, remote urls, etags,
 * dates, sync state and mime type), one table per media source.
 */
public class BaseMetadata implements ItemAccessor{

	/**
	 * Holds the source name given to the constructor, without the _metadata2 suffix that openTable
	 * appends for the stored table name.
	 */
	protected String tableName;

    /**
     * Base schema shared by every source; getColumns returns it and subclasses append their own
     * columns after it, so these names come first in the created table.
     */
    private final static String[] columns = {
		"id",
		"parent_folder_id",
		"name",
		"item_path",
		"item_remote_url",
		"item_etag",
		"item_remote_dirty",
		"thumbnail_path",
		"thumbnail_remote_url",
		"thumbnail_etag",
		"thumbnail_remote_dirty",
		"preview_path",
		"preview_remote_url",
		"preview_etag",
		"preview_remote_dirty",
		"creation_date",
		"modification_date",
		"last_modified",
		"remote_last_update",
		"synchronized",
		"deleted",
		"dirty",
		"dirty_content",
		"size",
		"guid",
		"mime",
		"upload_content_status",
		"ignore_preview",
		"upload_permanent_errors",
        "sync_status",
        "exported"
	};
	
	private final static String[] originColumns = {
		"origin"
	};	
	
	private final static String[] mediaTypeColumns = {
			"media_type"
	};
	
	private final static String[] favoriteColumns = {
			"favorite"
	};
	
	private final static String[] ownerColumns = {
			"owner"
	};
	
	private final static String[] nativeFolderColumns = {
			"native_folder_name"
	};
	
	private final static String[] uploadedColumns = {
			"uploaded"
	};
	
	private final static String[] clientPropertiesColumns = {
			"client_properties"
	};
	
	private final static String[] itemUriColumns = {
			"item_uri"
	};
	
	/**
	 * The same two columns are added by addTaggingColumns when upgrading from version 12, so a
	 * newly created table and an upgraded one both carry them.
	 */
	private final static String[] syveBexColumns = {
		"client_tagging_processed",
		"client_tagging_failures_count",
	};

	/**
	 * One flag per base column, in the same order as columns: both arrays hold 31 entries, so an
	 * edit to one needs the matching edit to the other.
	 */
	private final static int[] baseColumnFlags = {
		1, // id
		1, // parent
		0, // name
		0, // item_path
		0, // item_remote_url
		0, // item_etag
		1, // item_remote_dirty
		0, // thumbnail_path
		0, // thumbnail_remote_url
		0, // thumbnail_etag
		1, // thumbnail_remote_dirty
		0, // preview_path
		0, // preview_remote_url
		0, // preview_etag
		1, // preview_remote_dirty
		1, // creation
		1, // modification
		1, // last modified
		1, // remote last update
		1, // synchronized
		1, // deleted
		1, // dirty
		1, // dirty content
		1, // size
		0, // guid
		0, // mime
		1, // upload_content_status
        1, // ignore_preview
        1,  // count of failures
        1, // sync_status
        0 // exported
	};
	
	private final static int[] idFlags = {
		0
	};
	
	private final static int[] pathFlags = {
		0
	};
	
	private final static int[] nameFlags = {
		1
	};
	
	private final static int[] parentFlags = {
		0
	};
	
	private final static int[] sizeFlags = {
		0
	};
	
	private final static int[] requiredFlags = {
		1
	};
	
	private final static int[] optionalFlags = {
		0
	};

	private final static int[] syncFlags = {
        0
    };

	private final static int[] indexFlags = {
        1,
        1
    };

	protected int[] getSyncFlags() {
        return syncFlags;
    }

    protected int[] getIndexFlags() {
        return indexFlags;
    }

    protected int[] getBaseColumnFlags() {
		return baseColumnFlags;
	}
	
	protected int[] getIdFlags() {
		return idFlags;
	}

	/**
	 * Returns null so that allFlags adds nothing at this position; concatInts skips null arrays.
	 */
	protected int[] getExtraFlags() {
		return null;
	}

	protected int[] getPathFlags() {
		return pathFlags;
	}
	
	protected int[] getNameFlags() {
		return nameFlags;
	}
	
	protected int[] getSizeFlags() {
		return parentFlags;
	}
	
	protected int[] getDateFlags() {
		return sizeFlags;
	}

	/**
	 * Set by openTable during construction; createIndexes, addTaggingColumns and the accessor
	 * methods all read it, so it is null only until the constructor reaches openTable.
	 */
	protected AlterableTable table;
	
	public AlterableTable getStorage() {
		return table;
	}

    /**
     * Sums the lengths of the non-null arrays, then copies them in argument order, skipping nulls;
     * concatInts({1,1}, null, {0}) gives {1,1,0}, and an all-null call gives an empty array.
     */
    protected int[] concatInts(int[]... intArrays) {

        int totalLength = 0;
        for (int[] array: intArrays) {
            if(array == null) {
                continue;
            }
            totalLength += array.length;
        }
        int[] newArray= new int[totalLength];

        int index = 0;
        for (int[] array: intArrays) {
            if(array == null) {
                continue;
            }
            for (int element: array) {
                newArray[index++] = element;
            }
        }
        return newArray;
    }

	/**
	 * Works like concatInts for strings: null arrays are skipped and the result is exactly sized,
	 * so concatStrings({"a"}, null, {"b","c"}) gives {"a","b","c"}.
	 */
	protected String[] concatStrings(String[] ...arrays) {
        int totalNewLength = 0;
        for (String[] array : arrays) {
            if (array == null) {
                continue;
            }
            totalNewLength += array.length;
        }
        List<String> list = new ArrayList<>(totalNewLength);
        for (String[] array : arrays) {
            if (array == null) {
                continue;
            }
            list.addAll(Arrays.asList(array));
        }
        String[] finalArray = new String[totalNewLength];
        return list.toArray(finalArray);
    }

    /**
     * Column order is fixed by this call: base columns, origin, extra, media type, favorite,
     * owner, native folder, uploaded, client properties, item uri, then the two tagging columns; a
     * null extra list contributes nothing.
     */
    private String[] allColumns() {
        return concatStrings(getColumns(),
                getOriginColumns(),
                getExtraColumns(),
                getMediaTypeColumns(),
                getFavoriteColumns(),
                getOwnerColumns(),
                getNativeFolderColumns(),
                getUploadedColumns(),
                getClientPropertiesColumns(),
                getItemUriColumns(),
                getSyveBexColumns());
    }

    /**
     * Builds the flag list in its own fixed order from the flag getters; a null from getExtraFlags
     * contributes nothing.
     */
    private int[] allFlags() {
        return concatInts(getBaseColumnFlags(),
                getIdFlags(),
                getExtraFlags(),
                getPathFlags(),
                getNameFlags(),
                getSizeFlags(),
                getDateFlags(),
                getRequiredFlags(),
                getOptionalFlags(),
                getSyncFlags(),
                getIndexFlags());
    }

	/**
	 * Runs from the constructor, so any overrides of the column and flag getters are called before
	 * the subclass constructor body runs and can rely only on static state. The stored name is the
	 * source name plus _metadata2; for example, files becomes files_metadata2.
	 */
	protected void openTable(String tableName) {
		table = (AlterableTable)PlatformLocator.createOrUpdateTable(tableName + "_metadata2",
				allColumns(), allFlags(),
				0, true);
	}

    /**
     * Adds one column inside its own batch. A failure is logged and recorded as a non-fatal error
     * but not rethrown, so the caller cannot tell whether the column was added.
     */
    protected void addColumn(AlterableTable table, String name, String type, String defaultValue) {

        Logger.info("MediaMetadata", () -> describeAddColumn(name,  table ));
        try {
            table.open();
            table.beginBatch();
            table.addColumn(name, type, defaultValue);
            table.commitBatch();
        } catch (Exception e) {
            Logger.errorWithCause("MediaMetadata", () -> describeAddColumnFailure(name, table), e);
            NonFatalError.create("MediaMetadata", "add column " + name + " to " + table.getName()).recordException(e);
        } finally {
            // endBatch runs after both a commit and a failure, and any exception it throws is
            // dropped so it cannot replace the original failure or escape the method.
            try {
                table.endBatch();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static String describeAddColumn(final String name, final AlterableTable table) {
        return "Adding column " + name + " to table " + table.getName();
    }

    private static String describeAddColumnFailure(final String name, final AlterableTable table) {
        return "Failed to add column" + name + " for table " + table.getName();
    }

    /**
     * Both statements use IF NOT EXISTS, so running this on every construction is harmless. If the
     * first statement throws, the second is not attempted, and the error is only logged.
     */
    protected void createIndexes() {
        try {

            table.open();
            table.executeSql(
                    "CREATE INDEX IF NOT EXISTS " + table.getName() +
                            "_guid_index ON "+table.getName()+"(guid);");
            table.executeSql(
                    "CREATE INDEX IF NOT EXISTS " + table.getName() +
                            "_name_and_size_index ON "+table.getName()+"(name,size);");
        } catch (Exception e) {
            Logger.errorWith("MediaMetadata", this::describeGuidIndexFailure);
        }
    }

    private String describeGuidIndexFailure() {
        return "Failed to create guid index on table: " + table.getName();
    }

    /**
     * Each column goes through a separate addColumn call, so the second is tried even if the first
     * fails; both are long columns defaulting to 0.
     */
    protected void addTaggingColumns() {
        addColumn(getStorage(), "client_tagging_processed", "long", "0");
        addColumn(getStorage(), "client_tagging_failures_count", "long", "0");
    }

	/**
	 * Order matters: openTable must assign the table before createIndexes uses it.
	 */
	public BaseMetadata(String tableName) {
		this.tableName = tableName;
		openTable(tableName);
		createIndexes();
	}

	protected String[] getUploadedColumns() {
		return uploadedColumns;
	}
	protected String[] getClientPropertiesColumns() {
		return clientPropertiesColumns;
	}
	protected String[] getItemUriColumns() {
		return itemUriColumns;
	}
	protected String[] getSyveBexColumns() {
		return syveBexColumns;
	}
	protected String[] getColumns() {
		return columns;
	}
	protected String[] getOriginColumns() {
		return originColumns;
	}
	/**
	 * @return extra columns for this node (not present in all nodes).
	 */
	protected String[] getExtraColumns() {
		return null;
	}
	protected String[] getMediaTypeColumns() {
		return mediaTypeColumns;
	}
	protected String[] getFavoriteColumns() {
		return favoriteColumns;
	}
	protected String[] getOwnerColumns() {
		return ownerColumns;
	}
	protected String[] getNativeFolderColumns() {
		return nativeFolderColumns;
	}
	protected int[] getRequiredFlags() {
		return requiredFlags;
	}
	protected int[] getOptionalFlags() {
		return optionalFlags;
	}	

    /**
     * Answers with the column name id.
     */
    @Override
    public String getStatus() {
        return "id";
    }

    /**
     * Only the version strings 12 and 13 act: 13 leaves the table unchanged, and 12 adds the two
     * tagging columns. Any other value, including null, does nothing, because the literal is the
     * receiver of equals.
     */
    public void upgrade(String version) {
		if("13".equals(version)) {
            Logger.debugWith("MediaMetadata", () -> describeNoUpgrade());
            return;        //current version
		} if("12".equals(version)) {
			addTaggingColumns();
        }
	}

    private static String describeNoUpgrade() {
        return "No need to upgrade metadata";
    }

    /**
     * Answers with the column name guid.
     */
    @Override
    public String getName() {
        return "guid";
    }
    /**
     * Answers with the column name parent_folder_id.
     */
    @Override
    public String getDescription() {
        return "parent_folder_id";
    }

    /**
     * Exposes the same AlterableTable as getStorage, typed as the plain Table the interface asks
     * for.
     */
    @Override
    public Table getTable() {
        return getStorage();
    }
}
