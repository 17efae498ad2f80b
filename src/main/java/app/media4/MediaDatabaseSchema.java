/*
 * Describes the SQLite schema of the media library and builds the SQL that creates and upgrades
 * it. The constructor builds the entity tables first, then the relation tables that point at them,
 * then registers join-path updates per table slot and gathers every table into one list. Each
 * upgradeToVersionN method returns the statements for one version step for the caller to run,
 * asking the live database which columns are missing so that an already-current table gets no
 * ALTER. The trigger builders keep each group's item count in step with its entries and child
 * groups, and remove dependent rows when items, groups or participants are deleted.
 */
package app.media4;

import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareFromGroupEvent;
import com.altarel.IMP.medialibrary.ShareFromParticipantEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.medialibrary.ShareToGroupEvent;
import com.altarel.IMP.medialibrary.ShareToParticipantEvent;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaDatabaseSchema {
 /**
  * Primary-key property shared by every table built here; it is created in the static block so
  * that instance construction can use it.
  */
 public static final MediaProperty idProperty;
 /**
  * Column names of the two share-event tables, read once in the static block from the
  * ShareFromEvent and ShareToEvent properties.
  */
 public static final String shareFromEventsFirstColumn;
 public static final String shareFromEventsSecondColumn;
 public static final String shareToEventsFirstColumn;
 public static final String shareToEventsSecondColumn;

 /**
  * Columns added to each table at the version in the field name. Every one of them also appears in
  * the matching create method, so a freshly created table already has them and addMissingColumns
  * emits nothing for it.
  */
 MediaPropertyKey[] itemColumnsV10;
 MediaPropertyKey[] itemColumnsV13;
 MediaPropertyKey[] itemColumnsV14;
 MediaPropertyKey[] itemColumnsV2;
 MediaPropertyKey[] itemColumnsV3;
 MediaPropertyKey[] itemColumnsV4;
 MediaPropertyKey[] itemColumnsV5;
 MediaPropertyKey[] itemColumnsV6;
 MediaPropertyKey[] groupColumnsV15;
 MediaPropertyKey[] groupColumnsV2;
 MediaPropertyKey[] groupColumnsV5;
 MediaPropertyKey[] groupColumnsV7;
 MediaPropertyKey[] groupColumnsV8;
 MediaPropertyKey[] groupColumnsV9;
 /**
  * Columns to index per table. The group list is empty, so createAllIndexes adds no index on
  * ZMEDIAGROUP.
  */
 String[] groupIndexColumns;
 String[] groupToGroupIndexColumns;
 String[] itemIndexColumns;
 MediaPropertyKey[] notificationColumnsV12;
 MediaPropertyKey[] notificationColumnsV13;
 MediaPropertyKey[] shareParticipantColumnsV10;
 MediaPropertyKey[] shareParticipantColumnsV11;
 MediaPropertyKey[] shareParticipantColumnsV5;
 /**
  * Link tables built by TableDefinition from a table name, two column names and the two tables
  * those columns point at.
  */
 private TableDefinition groupEntryRelation;
 private TableDefinition groupToGroupRelation;
 /**
  * Entity-table descriptors that pair a table name with its entity classes, its columns and a
  * UNIQUE clause.
  */
 private ReflectiveMethodInfo groupTable;
 private ReflectiveMethodInfo itemTable;
 /**
  * All entity tables followed by the group-entry, group-to-group and notifiers link tables,
  * returned by getAllTables.
  */
 private ArrayList<NamedTable> allTables;
 private ReflectiveMethodInfo notificationTable;
 private TableDefinition notifiersRelation;
 /**
  * Fixed slots read by getTable and getTableForClass: 0 item, 1 group, 2 share participant, 3
  * notification, 4 share-from events, 5 share-to events.
  */
 private ReflectiveMethodInfo[] tables;
 private ReflectiveMethodInfo shareFromEventsTable;
 private ReflectiveMethodInfo shareParticipantTable;
 private ReflectiveMethodInfo shareToEventsTable;
 private TableDefinition shareFromItemRelation;
 private TableDefinition shareToItemRelation;
 private TableDefinition shareFromGroupRelation;
 private TableDefinition shareToGroupRelation;
 /**
  * One map per table slot, each keyed by JoinPath.key. Only slots 0, 1 and 2 get entries; the
  * others stay empty, so getUpdate returns null for them.
  */
 private HashMap<String, JoinPath>[] updatesByVersion;

 /**
  * Construction order matters. Each relation keeps references to the tables it joins, so the
  * entity tables must exist first. The join paths refer to the relations, so they are registered
  * after them, and allTables is filled last from the finished array.
  */
 public MediaDatabaseSchema() {
  this.itemColumnsV2 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItem.lastItemSharedFromDate, "long", 6), new MediaPropertyKey(MediaItem.lastItemSharedToDate, "long", 6)};
  this.groupColumnsV2 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItemGroup.PROPERTY_ITEM_COUNT, "long", 6)};
  this.itemColumnsV3 = new MediaPropertyKey[]{new MediaPropertyKey(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0)};
  this.itemColumnsV4 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItem.orientation, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0), new MediaPropertyKey(MediaItem.latitude, "DOUBLE", 3), new MediaPropertyKey(MediaItem.longitude, "DOUBLE", 3)};
  this.itemColumnsV5 = new MediaPropertyKey[]{new MediaPropertyKey(MediaEntity.PROPERTY_OWNERID, "varchar", 0)};
  this.groupColumnsV5 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1), new MediaPropertyKey(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_FLAGS, "integer", 1), new MediaPropertyKey(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6), new MediaPropertyKey(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6), new MediaPropertyKey(RealTimesGroup.PROPERTY_THEME, "BLOB", 7), new MediaPropertyKey(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7), new MediaPropertyKey(MediaEntity.PROPERTY_OWNERID, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0)};
  this.shareParticipantColumnsV5 = new MediaPropertyKey[]{new MediaPropertyKey(ShareParticipant.PROPERTY_USER_ID, "varchar", 0)};
  this.itemColumnsV6 = new MediaPropertyKey[]{new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0), new MediaPropertyKey(MediaItem.sharpness, "FLOAT", 4), new MediaPropertyKey(MediaItem.vivacity, "FLOAT", 4)};
  this.groupColumnsV7 = new MediaPropertyKey[]{new MediaPropertyKey(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6)};
  this.groupColumnsV8 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItemGroup.PROPERTY_START_DATE, "long", 6), new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0)};
  this.groupColumnsV9 = new MediaPropertyKey[]{new MediaPropertyKey(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1)};
  this.shareParticipantColumnsV10 = new MediaPropertyKey[]{new MediaPropertyKey(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6), new MediaPropertyKey(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6), new MediaPropertyKey(ShareParticipant.PROPERTY_MDN, "varchar", 0)};
  this.itemColumnsV10 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItem.faces, "FLOAT", 4), new MediaPropertyKey(MediaItem.curationVersion, "varchar", 0)};
  this.shareParticipantColumnsV11 = new MediaPropertyKey[]{new MediaPropertyKey(ShareParticipant.PROPERTY_AUTH_MODE, "integer", 1), new MediaPropertyKey(ShareParticipant.PROPERTY_SOURCES, "integer", 1)};
  this.notificationColumnsV12 = new MediaPropertyKey[]{new MediaPropertyKey(Notification.commentId, "varchar", 0), new MediaPropertyKey(Notification.initiatorsCount, "integer", 1)};
  this.notificationColumnsV13 = new MediaPropertyKey[]{new MediaPropertyKey(Notification.newItemCount, "integer", 1)};
  this.itemColumnsV13 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItem.storageType, "varchar", 0), new MediaPropertyKey(MediaItem.externalMediaId, "varchar", 0)};
  this.itemColumnsV14 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItem.dateTaken, "long", 6)};
  this.groupColumnsV15 = new MediaPropertyKey[]{new MediaPropertyKey(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5)};
  // Item indexes cover the global persistent id, device id, persistent id and release date
  // columns, producing one CREATE INDEX each.
  this.itemIndexColumns = new String[]{MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID.getColumnName(), MediaEntity.PROPERTY_DEVICE_ID.getColumnName(), MediaEntity.PROPERTY_PERSISTENT_ID.getColumnName(), MediaEntity.PROPERTY_RELEASE_DATE.getColumnName()};
  this.groupIndexColumns = new String[0];
  this.groupToGroupIndexColumns = new String[]{"ZGROUP"};
  // Six slots, matching the six ReflectiveMethodInfo tables built below.
  this.tables = new ReflectiveMethodInfo[6];
  this.itemTable = createItemTable();
  this.groupTable = createGroupTable();
  this.shareParticipantTable = createShareParticipantTable();
  this.notificationTable = createNotificationTable();
  this.tables[0] = this.itemTable;
  this.tables[1] = this.groupTable;
  this.tables[2] = this.shareParticipantTable;
  this.tables[3] = this.notificationTable;
  this.tables[4] = this.shareFromEventsTable;
  this.tables[5] = this.shareToEventsTable;
  // The relations take the item, group, participant and notification tables built above as
  // arguments, so they must be created after them.
  this.groupEntryRelation = createGroupEntryRelation();
  this.groupToGroupRelation = createGroupToGroupRelation();
  this.notifiersRelation = createNotifiersRelation();
  // The share-event tables are built here, and the four share relations right after them use the
  // item, group and participant tables.
  this.shareFromEventsTable = createShareFromEventsTable();
  this.shareToEventsTable = createShareToEventsTable();
  this.shareFromItemRelation = createShareFromItemRelation();
  this.shareToItemRelation = createShareToItemRelation();
  this.shareFromGroupRelation = createShareFromGroupRelation();
  this.shareToGroupRelation = createShareToGroupRelation();
  // Puts the share-event tables into slots 4 and 5 now that the fields hold the objects just
  // built; getTableForClass reads them from here.
  this.tables[4] = this.shareFromEventsTable;
  this.tables[5] = this.shareToEventsTable;
  // Six maps, one per slot in tables, indexed the same way as getTable.
  this.updatesByVersion = new HashMap[6];
  for (int index = 0; index < this.updatesByVersion.length; index++) {
   this.updatesByVersion[index] = new HashMap<>();
  }

  // Registration uses the relations created above, so it has to come after them.
  this.registerItemUpdates();
  this.registerGroupParentUpdate();
  this.registerShareParticipantUpdates();
  this.registerSharedUpdates();
  this.registerNotificationUpdates();
  // Entity tables come first in array order, then the three link tables that have their own rows;
  // the share relations are not added, since they reuse the share-event tables.
  this.allTables = new ArrayList<>();
  for (ReflectiveMethodInfo table : this.tables) {
   this.allTables.add(table);
  }

  this.allTables.add(this.groupEntryRelation);
  this.allTables.add(this.groupToGroupRelation);
  this.allTables.add(this.notifiersRelation);
 }

 /**
  * Seventeen columns, with the id as autoincrement primary key. The UNIQUE clause over owner id,
  * shared id and share-id type with ON CONFLICT REPLACE means an insert that repeats that triple
  * replaces the existing row instead of failing.
  */
 private ReflectiveMethodInfo createShareParticipantTable() {
  MediaPropertyKey[] columns = new MediaPropertyKey[17];
  columns[0] = new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2);
  columns[1] = new MediaPropertyKey(ShareParticipant.PROPERTY_SHARE_ID_TYPE, "integer", 1);
  columns[2] = new MediaPropertyKey(ShareParticipant.PROPERTY_STATUS, "integer", 1);
  columns[3] = new MediaPropertyKey(ShareParticipant.PROPERTY_LAST_SHARED_FROM_DATE, "long", 6);
  columns[4] = new MediaPropertyKey(ShareParticipant.PROPERTY_LAST_SHARED_TO_DATE, "long", 6);
  columns[5] = new MediaPropertyKey(ShareParticipant.PROPERTY_EMAIL, "varchar", 0);
  columns[6] = new MediaPropertyKey(ShareParticipant.PROPERTY_FIRST_NAME, "varchar", 0);
  columns[7] = new MediaPropertyKey(ShareParticipant.PROPERTY_IMAGE_URL, "varchar", 5);
  columns[8] = new MediaPropertyKey(ShareParticipant.PROPERTY_LAST_NAME, "varchar", 0);
  columns[9] = new MediaPropertyKey(MediaEntity.PROPERTY_OWNERID, "varchar", 0);
  columns[10] = new MediaPropertyKey(ShareParticipant.PROPERTY_SHARED_ID, "varchar", 0);
  columns[11] = new MediaPropertyKey(ShareParticipant.PROPERTY_USER_ID, "varchar", 0);
  columns[12] = new MediaPropertyKey(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6);
  columns[13] = new MediaPropertyKey(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6);
  columns[14] = new MediaPropertyKey(ShareParticipant.PROPERTY_MDN, "varchar", 0);
  columns[15] = new MediaPropertyKey(ShareParticipant.PROPERTY_AUTH_MODE, "integer", 1);
  columns[16] = new MediaPropertyKey(ShareParticipant.PROPERTY_SOURCES, "integer", 1);
  return new ReflectiveMethodInfo("ZSHAREPARTICIPANT", ShareParticipant.class, columns, "UNIQUE (" + MediaEntity.PROPERTY_OWNERID + "," + ShareParticipant.PROPERTY_SHARED_ID + "," + ShareParticipant.PROPERTY_SHARE_ID_TYPE + ") ON CONFLICT REPLACE");
 }

 /**
  * Builds the DROP statement for the trigger named "adding_" plus the table, as created by
  * createAddingTrigger.
  */
 private String dropAddingTrigger(String table) {
  return this.dropTrigger(table, "adding_");
 }

 /**
  * Four entity classes share one table, so getTableForClass returns this table for any of them. A
  * repeated notification id replaces the stored row.
  */
 private ReflectiveMethodInfo createNotificationTable() {
  Class[] entityClasses = {Notification.class, MediaLibraryNotification2.class, LibraryNotification.class, MediaNotification.class};
  MediaPropertyKey[] columns = new MediaPropertyKey[]{new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2), new MediaPropertyKey(Notification.notificationId, "varchar", 0), new MediaPropertyKey(Notification.notificationType, "integer", 1), new MediaPropertyKey(Notification.mediaEntityPid, "varchar", 0), new MediaPropertyKey(Notification.mediaEntityType, "integer", 1), new MediaPropertyKey(Notification.userId, "varchar", 0), new MediaPropertyKey(Notification.userName, "varchar", 0), new MediaPropertyKey(Notification.firstName, "varchar", 0), new MediaPropertyKey(Notification.lastName, "varchar", 0), new MediaPropertyKey(Notification.snsName, "varchar", 0), new MediaPropertyKey(Notification.eventId, "varchar", 0), new MediaPropertyKey(Notification.releaseDate, "long", 6), new MediaPropertyKey(Notification.lastModificationDate, "long", 6), new MediaPropertyKey(Notification.comment, "varchar", 0), new MediaPropertyKey(Notification.flags, "integer", 1), new MediaPropertyKey(Notification.userPictureUrl, "varchar", 5), new MediaPropertyKey(Notification.mediaUrl, "varchar", 5), new MediaPropertyKey(Notification.activityDate, "long", 6), new MediaPropertyKey(Notification.title, "varchar", 0), new MediaPropertyKey(Notification.commentId, "varchar", 0), new MediaPropertyKey(Notification.initiatorsCount, "integer", 1), new MediaPropertyKey(Notification.newItemCount, "integer", 1)};
  return new ReflectiveMethodInfo("ZNOTIFICATION", entityClasses, columns, "UNIQUE (" + Notification.notificationId + ") ON CONFLICT REPLACE");
 }

 /**
  * Builds the DROP statement for the "delete_" trigger written by createDeleteTrigger for the same
  * table.
  */
 private String deleteTriggerName(String table) {
  return this.dropTrigger(table, "delete_");
 }

 /**
  * Link table tying notifications to share participants.
  */
 private TableDefinition createNotifiersRelation() {
  return new TableDefinition("ZNOTIFIERS", "ZNOTFICATION", this.notificationTable, "ZSHAREPARTICIPANT", this.shareParticipantTable, true);
 }

 /**
  * Builds the DROP statement for the "subtracting_" trigger made by createSubtractingTrigger.
  */
 private String dropSubtractingTrigger(String table) {
  return this.dropTrigger(table, "subtracting_");
 }

 /**
  * Three event classes map to this table. The first two data columns reference an item or group
  * row and a participant row; the UNIQUE clause over both, plus event id and type, lets a repeated
  * event replace the older row.
  */
 private ReflectiveMethodInfo createShareFromEventsTable() {
  return new ReflectiveMethodInfo("ZSHAREFROMEVENTSV3", new Class[]{ShareFromEvent.class, ShareFromGroupEvent.class, ShareFromParticipantEvent.class}, new MediaPropertyKey[]{new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2), new MediaPropertyKey(ShareFromEvent.itemsSharedFromProperty, "long", 2), new MediaPropertyKey(ShareFromEvent.sharedFromProperty, "long", 2), new MediaPropertyKey(ShareEvent.PROPERTY_SHARE_DATE, "long", 6), new MediaPropertyKey(ShareEvent.PROPERTY_SHARE_NOTE, "varchar", 0), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_ID, "varchar", 0), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_TYPE, "integer", 1), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_FLAGS, "integer", 1)}, "UNIQUE (" + ShareFromEvent.itemsSharedFromProperty + "," + ShareFromEvent.sharedFromProperty + "," + ShareEvent.PROPERTY_EVENT_ID + "," + ShareEvent.PROPERTY_EVENT_TYPE + ") ON CONFLICT REPLACE");
 }

 /**
  * Reuses the share-from event table as a relation from groups to participants. createTriggers
  * tells group rows apart from item rows by event type 2.
  */
 private TableDefinition createShareFromGroupRelation() {
  return new TableDefinition("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFromProperty.getColumnName(), this.groupTable, ShareFromEvent.sharedFromProperty.getColumnName(), this.shareParticipantTable, false);
 }

 /**
  * The same event table seen as an item-to-participant relation; item rows carry event type 1 in
  * createTriggers.
  */
 private TableDefinition createShareFromItemRelation() {
  return new TableDefinition("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFromProperty.getColumnName(), this.itemTable, ShareFromEvent.sharedFromProperty.getColumnName(), this.shareParticipantTable, false);
 }

 /**
  * Mirror of createShareFromEventsTable for the share-to direction, with the same column layout
  * and uniqueness rule.
  */
 private ReflectiveMethodInfo createShareToEventsTable() {
  return new ReflectiveMethodInfo("ZSHARETOEVENTSV3", new Class[]{ShareToEvent.class, ShareToGroupEvent.class, ShareToParticipantEvent.class}, new MediaPropertyKey[]{new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2), new MediaPropertyKey(ShareToEvent.itemsSharedToProperty, "long", 2), new MediaPropertyKey(ShareToEvent.sharedToProperty, "long", 2), new MediaPropertyKey(ShareEvent.PROPERTY_SHARE_DATE, "long", 6), new MediaPropertyKey(ShareEvent.PROPERTY_SHARE_NOTE, "varchar", 0), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_ID, "varchar", 0), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_TYPE, "integer", 1), new MediaPropertyKey(ShareEvent.PROPERTY_EVENT_FLAGS, "integer", 1)}, "UNIQUE (" + ShareToEvent.itemsSharedToProperty + "," + ShareToEvent.sharedToProperty + "," + ShareEvent.PROPERTY_EVENT_ID + "," + ShareEvent.PROPERTY_EVENT_TYPE + ") ON CONFLICT REPLACE");
 }

 /**
  * Group-to-participant view of the share-to event table, with event type 2.
  */
 private TableDefinition createShareToGroupRelation() {
  return new TableDefinition("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedToProperty.getColumnName(), this.groupTable, ShareToEvent.sharedToProperty.getColumnName(), this.shareParticipantTable, false);
 }

 /**
  * Item-to-participant view of the share-to event table, with event type 1.
  */
 private TableDefinition createShareToItemRelation() {
  return new TableDefinition("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedToProperty.getColumnName(), this.itemTable, ShareToEvent.sharedToProperty.getColumnName(), this.shareParticipantTable, false);
 }

 static {
  // Built before any instance exists, because every create method puts it in column 0.
  idProperty = new MediaProperty("_id", 0L);
  shareToEventsSecondColumn = ShareToEvent.sharedToProperty.getColumnName();
  shareToEventsFirstColumn = ShareToEvent.itemsSharedToProperty.getColumnName();
  shareFromEventsSecondColumn = ShareFromEvent.sharedFromProperty.getColumnName();
  shareFromEventsFirstColumn = ShareFromEvent.itemsSharedFromProperty.getColumnName();
 }

 private void registerGroupParentUpdate() {
  // Pairs the group's parent-group persistent-ids column with the persistent id of the parent
  // group, through ZMEDIAGROUPTOGROUP, and stores it in slot 1.
  JoinPath parentUpdate = new JoinPath(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS.getColumnName(), MediaEntity.PROPERTY_PERSISTENT_ID.getColumnName(), this.groupTable, this.groupTable, this.groupToGroupRelation);
  this.registerUpdate(parentUpdate, 1);
 }

 private void registerSharedUpdates() {
  // Pairs each group's shared-from and shared-to ids columns with the participants' shared id,
  // through the group views of the event tables.
  JoinPath sharedFromUpdate = new JoinPath(MediaItemGroup.PROPERTY_SHARED_FROM_IDS.getColumnName(), ShareParticipant.PROPERTY_SHARED_ID.getColumnName(), this.groupTable, this.shareParticipantTable, this.shareFromGroupRelation);
  JoinPath sharedToUpdate = new JoinPath(MediaItemGroup.PROPERTY_SHARED_TO_IDS.getColumnName(), ShareParticipant.PROPERTY_SHARED_ID.getColumnName(), this.groupTable, this.shareParticipantTable, this.shareToGroupRelation);
  this.registerUpdate(sharedFromUpdate, 1);
  this.registerUpdate(sharedToUpdate, 1);
 }

 private void registerItemUpdates() {
  // Three item-side paths, all through ZMEDIAGROUPENTRY, pair the item's group names, person ids
  // and group ids with the group's title, persistent id and primary key.
  JoinPath groupNamesUpdate = new JoinPath(MediaItem.groupNames.getColumnName(), MediaEntity.PROPERTY_TITLE.getColumnName(), this.itemTable, this.groupTable, this.groupEntryRelation);
  JoinPath groupPersistentIdsUpdate = new JoinPath(MediaItem.groupPersonIds.getColumnName(), MediaEntity.PROPERTY_PERSISTENT_ID.getColumnName(), this.itemTable, this.groupTable, this.groupEntryRelation);
  JoinPath groupIdsUpdate = new JoinPath(MediaItem.groupIds.getColumnName(), idProperty.getColumnName(), this.itemTable, this.groupTable, this.groupEntryRelation);
  this.registerUpdate(groupNamesUpdate, 0);
  this.registerUpdate(groupPersistentIdsUpdate, 0);
  this.registerUpdate(groupIdsUpdate, 0);
 }

 private void registerShareParticipantUpdates() {
  // Item-side paths pairing the item's shared-from and shared-to ids with the participants' shared
  // id, stored in slot 0 next to the group paths.
  JoinPath sharedFromUpdate = new JoinPath(MediaItem.sharedFromIds.getColumnName(), ShareParticipant.PROPERTY_SHARED_ID.getColumnName(), this.itemTable, this.shareParticipantTable, this.shareFromItemRelation);
  JoinPath sharedToUpdate = new JoinPath(MediaItem.sharedToIds.getColumnName(), ShareParticipant.PROPERTY_SHARED_ID.getColumnName(), this.itemTable, this.shareParticipantTable, this.shareToItemRelation);
  this.registerUpdate(sharedFromUpdate, 0);
  this.registerUpdate(sharedToUpdate, 0);
 }

 private void registerNotificationUpdates() {
  // Participant-side paths from the items-shared-from and items-shared-to columns to the item
  // table. The second column is null here, unlike every other registered path, and both land in
  // slot 2, the participant slot.
  JoinPath itemsSharedFromUpdate = new JoinPath(ShareParticipant.PROPERTY_ITEMS_SHARED_FROM.getColumnName(), null, this.shareParticipantTable, this.itemTable, this.shareFromItemRelation);
  JoinPath itemsSharedToUpdate = new JoinPath(ShareParticipant.PROPERTY_ITEM_SHARED_TO.getColumnName(), null, this.shareParticipantTable, this.itemTable, this.shareToItemRelation);
  this.registerUpdate(itemsSharedFromUpdate, 2);
  this.registerUpdate(itemsSharedToUpdate, 2);
 }

 /**
  * After a group row is inserted, recounts that group using NEW's id, so a new group that already
  * has entries or child groups starts with the right count.
  */
 private String createAddingGroupCountTrigger(String table) {
  return "CREATE TRIGGER IF NOT EXISTS [adding_group_count_" + table + "] AFTER INSERT ON [" + table + "] FOR EACH ROW BEGIN " + this.buildColumnReference("NEW", idProperty.getColumnName()) + "; END";
 }

 /**
  * Joins the alias and column into an expression such as "NEW.ZGROUP" and uses it as the group id
  * in buildItemCountUpdate.
  */
 private String buildColumnReference(String rowAlias, String column) {
  return this.buildItemCountUpdate(rowAlias + "." + column);
 }

 /**
  * Writes one BEFORE DELETE trigger that deletes, from each table in the map, the rows matching
  * its WHERE clause. Each entry becomes "DELETE FROM key WHERE value;". Iteration order follows
  * the HashMap, so the DELETEs must not depend on one another; every caller here passes two to
  * four entries.
  */
 private String createDeleteTrigger(String table, Map<String, String> deletes) {
  StringBuilder builder = new StringBuilder();
  builder.append("CREATE TRIGGER IF NOT EXISTS [delete_");
  builder.append(table);
  builder.append("] BEFORE DELETE ON [");
  builder.append(table);
  builder.append("] FOR EACH ROW BEGIN");
  for (Map.Entry<String, String> entry : deletes.entrySet()) {
   builder.append(" DELETE FROM ");
   builder.append(entry.getKey());
   builder.append(" WHERE ");
   builder.append(entry.getValue());
   builder.append("; ");
  }
  return builder.append("END").toString();
 }

 /**
  * Returns null if the target table or column is null. Otherwise it returns one UPDATE that fills
  * each row's column from a correlated subquery: with the share-from arguments, each event row's
  * event id is set to the shared id of the participant whose id equals the row's participant
  * column.
  */
 private List<String> buildForeignKeyUpdate(String table, String column, String sourceTable, String sourceColumn, String keyColumn, String foreignKeyColumn) {
  List<String> statements;
  if (table != null && column != null) {
   statements = new ArrayList<>(1);
   statements.add("UPDATE " + table + " SET " + column + " = ( SELECT " + sourceColumn + " FROM " + sourceTable + " WHERE " + keyColumn + " = " + foreignKeyColumn + " );");
  } else {
   statements = null;
  }
  return statements;
 }

 /**
  * Index names follow "index_" + table + "_" + column, so CREATE INDEX IF NOT EXISTS skips indexes
  * that already exist and running it twice is harmless. An empty column array yields an empty
  * list.
  */
 private List<String> createIndexes(String table, String[] columns) {
  List<String> statements = new ArrayList<>(columns.length);
  for (int index = 0; index < columns.length; index++) {
   String column = columns[index];
   statements.add("CREATE INDEX IF NOT EXISTS  index_" + table + "_" + column + " ON " + table + " ( " + column + " );");
  }
  return statements;
 }

 // Returns ALTER TABLE statements for the given columns that the database reports as missing, or null if none.
 private List<String> addMissingColumns(String table, MediaPropertyKey[] columns, SQLiteDatabase database) {
  // statements stays null when columns is null or when checkColumnsPresence reports nothing
  // missing, so callers test for null before addAll.
  List<String> statements = null;
  List<String> missingColumns;
  if (columns != null) {
   List<String> columnNames = new ArrayList<>();
   for (int index = 0; index < columns.length; index++) {
    columnNames.add(columns[index].name);
   }
   missingColumns = MediaLibraryDatabase.checkColumnsPresence(table, columnNames, database);
  } else {
   missingColumns = null;
  }
  if (missingColumns != null && missingColumns.size() > 0) {
   statements = new ArrayList<>(missingColumns.size());
   // Walks the declared columns rather than the missing names, so each ALTER keeps the declared
   // order and gets the declared type string: for example, a table lacking only vivacity from
   // itemColumnsV6 gets one "ALTER TABLE ZMEDIAITEM ADD <name> <type>;".
   for (int index = 0; index < columns.length; index++) {
    MediaPropertyKey column = columns[index];
    if (missingColumns.contains(column.name)) {
     statements.add("ALTER TABLE " + table + " ADD " + column.name + " " + column.value + ";");
    }
   }
  }
  return statements;
 }

 /**
  * One DROP INDEX IF EXISTS per name, so a name that was never created does no harm.
  */
 private List<String> dropIndexes(String[] indexNames) {
  List<String> statements = new ArrayList<>(indexNames.length);
  for (int index = 0; index < indexNames.length; index++) {
   statements.add("DROP INDEX IF EXISTS " + indexNames[index] + ";");
  }
  return statements;
 }

 private TableDefinition createGroupEntryRelation() {
  // Join table between groups (ZGROUP) and items (ZITEM). Its inserts and deletes fire the adding_
  // and subtracting_ count triggers.
  return new TableDefinition("ZMEDIAGROUPENTRY", "ZGROUP", this.groupTable, "ZITEM", this.itemTable, true);
 }

 /**
  * Stores the path under its key in the slot's map; a second path with the same key in the same
  * slot replaces the first.
  */
 private void registerUpdate(JoinPath update, int tableIndex) {
  this.updatesByVersion[tableIndex].put(update.key, update);
 }

 /**
  * After a row is inserted into the entry table, recomputes the count of the group named by
  * NEW.ZGROUP.
  */
 private String createAddingTrigger(String table) {
  return "CREATE TRIGGER IF NOT EXISTS [adding_" + table + "] AFTER INSERT ON [" + table + "] FOR EACH ROW BEGIN " + this.buildColumnReference("NEW", "ZGROUP") + "; END";
 }

 /**
  * The name is prefix plus table, with no brackets, matching the bracketed names the create
  * methods use; IF EXISTS makes a repeat drop harmless.
  */
 private String dropTrigger(String table, String prefix) {
  return "DROP TRIGGER IF EXISTS " + prefix + table;
 }

 private ReflectiveMethodInfo createGroupTable() {
  // Groups, albums, events, RealTimes groups and stickered photos all share this table. Rows are
  // unique per persistent id and device id, and a repeat replaces the existing row.
  return new ReflectiveMethodInfo("ZMEDIAGROUP", new Class[]{MediaItemGroup.class, AlbumGroup.class, EventGroup.class, RealTimesGroup.class, StickeredPhoto.class}, new MediaPropertyKey[]{new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2), new MediaPropertyKey(MediaItemGroup.PROPERTY_EDITABLE, "integer", 1), new MediaPropertyKey(MediaItemGroup.PROPERTY_ORDERED, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_TITLE, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6), new MediaPropertyKey(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6), new MediaPropertyKey(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_PERSISTENT_ID, "varchar", 0), new MediaPropertyKey(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID, "varchar", 0), new MediaPropertyKey(MediaItemGroup.PROPERTY_ITEM_COUNT, "integer", 1), new MediaPropertyKey(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1), new MediaPropertyKey(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1), new MediaPropertyKey(MediaEntity.PROPERTY_FLAGS, "integer", 1), new MediaPropertyKey(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6), new MediaPropertyKey(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6), new MediaPropertyKey(RealTimesGroup.PROPERTY_THEME, "BLOB", 7), new MediaPropertyKey(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7), new MediaPropertyKey(MediaEntity.PROPERTY_OWNERID, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0), new MediaPropertyKey(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6), new MediaPropertyKey(MediaItemGroup.PROPERTY_START_DATE, "long", 6), new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0), new MediaPropertyKey(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1), new MediaPropertyKey(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5)}, "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," + MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
 }

 private TableDefinition createGroupToGroupRelation() {
  // Both ends point at the group table: ZPARENTGROUP is the parent and ZGROUP the child.
  // buildItemCountUpdate counts the rows where the group is the parent.
  ReflectiveMethodInfo groups = this.groupTable;
  return new TableDefinition("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", groups, "ZGROUP", groups, true);
 }

 private String createSubtractingTrigger(String table) {
  // After an entry row is deleted, recomputes the count of the group in old.ZGROUP, so removing
  // one of a group's three items leaves it at two plus its child groups.
  return "CREATE TRIGGER IF NOT EXISTS [subtracting_" + table + "] AFTER DELETE ON [" + table + "] FOR EACH ROW BEGIN " + this.buildColumnReference("old", "ZGROUP") + "; END";
 }

 private ReflectiveMethodInfo createItemTable() {
  // Sixty-two columns: the early ones form the base layout, and the later ones, from index 44 on,
  // are the same columns that itemColumnsV2 through V14 add when upgrading.
  MediaPropertyKey[] columns = new MediaPropertyKey[62];
  columns[0] = new MediaPropertyKey(idProperty, "INTEGER PRIMARY KEY autoincrement", 2);
  columns[1] = new MediaPropertyKey(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, "varchar", 0);
  columns[2] = new MediaPropertyKey(MediaEntity.PROPERTY_PERSISTENT_ID, "varchar", 0);
  columns[3] = new MediaPropertyKey(MediaItem.mediaType, "integer", 1);
  columns[4] = new MediaPropertyKey(MediaEntity.PROPERTY_TITLE, "varchar", 0);
  columns[5] = new MediaPropertyKey(MediaItem.playbackDuration, "DOUBLE", 3);
  columns[6] = new MediaPropertyKey(MediaItem.assetUrl, "varchar", 5);
  columns[7] = new MediaPropertyKey(MediaItem.artist, "varchar", 0);
  columns[8] = new MediaPropertyKey(MediaItem.albumTitle, "varchar", 0);
  columns[9] = new MediaPropertyKey(MediaItem.artworkUrl, "varchar", 5);
  columns[10] = new MediaPropertyKey(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6);
  columns[11] = new MediaPropertyKey(MediaItem.streamUrl, "varchar", 5);
  columns[12] = new MediaPropertyKey(MediaItem.genre, "varchar", 0);
  columns[13] = new MediaPropertyKey(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0);
  columns[14] = new MediaPropertyKey(MediaItem.mimeType, "varchar", 0);
  columns[15] = new MediaPropertyKey(MediaItem.fileSize, "long", 2);
  columns[16] = new MediaPropertyKey(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6);
  columns[17] = new MediaPropertyKey(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6);
  columns[18] = new MediaPropertyKey(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0);
  columns[19] = new MediaPropertyKey(MediaItem.videoWidth, "integer", 1);
  columns[20] = new MediaPropertyKey(MediaItem.videoHeight, "integer", 1);
  columns[21] = new MediaPropertyKey(MediaItem.mediaSubtype, "integer", 1);
  columns[22] = new MediaPropertyKey(MediaItem.lastPlayedDate, "long", 6);
  columns[23] = new MediaPropertyKey(MediaItem.bookmarkPosition, "DOUBLE", 3);
  columns[24] = new MediaPropertyKey(MediaItem.playCount, "integer", 1);
  columns[25] = new MediaPropertyKey(MediaItem.trackNumber, "integer", 1);
  columns[26] = new MediaPropertyKey(MediaItem.discNumber, "integer", 1);
  columns[27] = new MediaPropertyKey(MediaItem.containerBitrate, "integer", 1);
  columns[28] = new MediaPropertyKey(MediaItem.audioSampleRate, "integer", 1);
  columns[29] = new MediaPropertyKey(MediaItem.audioChannelCount, "integer", 1);
  columns[30] = new MediaPropertyKey(MediaItem.audioCodecs, "integer", 1);
  columns[31] = new MediaPropertyKey(MediaItem.videoCodecs, "integer", 1);
  columns[32] = new MediaPropertyKey(MediaItem.containerFormat, "integer", 1);
  columns[33] = new MediaPropertyKey(MediaItem.skipCount, "integer", 1);
  columns[34] = new MediaPropertyKey(MediaItem.userRating, "integer", 1);
  columns[35] = new MediaPropertyKey(MediaItem.videoFrameRate, "FLOAT", 4);
  columns[36] = new MediaPropertyKey(MediaItem.rotation, "integer", 1);
  columns[37] = new MediaPropertyKey(MediaItem.availability, "integer", 1);
  columns[38] = new MediaPropertyKey(MediaItem.syncState, "integer", 1);
  columns[39] = new MediaPropertyKey(MediaItem.downloadState, "integer", 1);
  columns[40] = new MediaPropertyKey(MediaItem.transcodeState, "integer", 1);
  columns[41] = new MediaPropertyKey(MediaEntity.PROPERTY_FLAGS, "integer", 1);
  columns[42] = new MediaPropertyKey(MediaItem.visibility, "integer", 1);
  columns[43] = new MediaPropertyKey(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1);
  columns[44] = new MediaPropertyKey(MediaItem.lastItemSharedFromDate, "long", 6);
  columns[45] = new MediaPropertyKey(MediaItem.lastItemSharedToDate, "long", 6);
  columns[46] = new MediaPropertyKey(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0);
  columns[47] = new MediaPropertyKey(MediaItem.orientation, "integer", 1);
  columns[48] = new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0);
  columns[49] = new MediaPropertyKey(MediaItem.latitude, "DOUBLE", 3);
  columns[50] = new MediaPropertyKey(MediaItem.longitude, "DOUBLE", 3);
  columns[51] = new MediaPropertyKey(MediaEntity.PROPERTY_OWNERID, "varchar", 0);
  columns[52] = new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0);
  columns[53] = new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0);
  columns[54] = new MediaPropertyKey(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0);
  columns[55] = new MediaPropertyKey(MediaItem.sharpness, "FLOAT", 4);
  columns[56] = new MediaPropertyKey(MediaItem.vivacity, "FLOAT", 4);
  columns[57] = new MediaPropertyKey(MediaItem.faces, "FLOAT", 4);
  columns[58] = new MediaPropertyKey(MediaItem.curationVersion, "varchar", 0);
  columns[59] = new MediaPropertyKey(MediaItem.externalMediaId, "varchar", 0);
  columns[60] = new MediaPropertyKey(MediaItem.storageType, "varchar", 0);
  columns[61] = new MediaPropertyKey(MediaItem.dateTaken, "long", 6);
  return new ReflectiveMethodInfo("ZMEDIAITEM", MediaItem.class, columns, "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," + MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
 }

 /**
  * Drops the "adding_group_count_" trigger that createAddingGroupCountTrigger makes on the same
  * table.
  */
 private String dropAddingGroupCountTrigger(String table) {
  return this.dropTrigger(table, "adding_group_count_");
 }

 List<String> upgradeToVersion2(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 1->2!!!");
  List<String> statements = new ArrayList<>();
  // Creates the V3 share-from table, copies the two reference columns from ZSHAREDFROM into
  // ZSHAREFROMEVENTS, drops the old table, then fills event ids from participants through
  // buildForeignKeyUpdate.
  statements.add(MediaLibraryDatabase.createTableSql(this.shareFromEventsTable));
  MediaProperty itemsSharedFrom = ShareFromEvent.itemsSharedFromProperty;
  MediaProperty sharedFrom = ShareFromEvent.sharedFromProperty;
  statements.add("INSERT INTO ZSHAREFROMEVENTS ( " + itemsSharedFrom.getColumnName() + " , " + sharedFrom.getColumnName() + " )  SELECT " + itemsSharedFrom.getColumnName() + " , " + sharedFrom.getColumnName() + " FROM ZSHAREDFROM");
  statements.add("DROP TABLE " + "ZSHAREDFROM");
  MediaProperty eventId = ShareEvent.PROPERTY_EVENT_ID;
  MediaProperty sharedId = ShareParticipant.PROPERTY_SHARED_ID;
  List<String> foreignKeyUpdates = this.buildForeignKeyUpdate("ZSHAREFROMEVENTS", eventId.getColumnName(), "ZSHAREPARTICIPANT", sharedId.getColumnName(), idProperty.getColumnName(), sharedFrom.getColumnName());
  if (foreignKeyUpdates != null) {
   statements.addAll(foreignKeyUpdates);
  }

  // The share-to side repeats the same create, copy, drop and fill steps using ZSHAREDTO.
  statements.add(MediaLibraryDatabase.createTableSql(this.shareToEventsTable));
  MediaProperty itemsSharedTo = ShareToEvent.itemsSharedToProperty;
  MediaProperty sharedTo = ShareToEvent.sharedToProperty;
  statements.add("INSERT INTO ZSHARETOEVENTS ( " + itemsSharedTo.getColumnName() + " , " + sharedTo.getColumnName() + " )  SELECT " + itemsSharedTo.getColumnName() + " , " + sharedTo.getColumnName() + " FROM ZSHAREDTO");
  statements.add("DROP TABLE " + "ZSHAREDTO");
  foreignKeyUpdates = this.buildForeignKeyUpdate("ZSHARETOEVENTS", eventId.getColumnName(), "ZSHAREPARTICIPANT", sharedId.getColumnName(), idProperty.getColumnName(), sharedTo.getColumnName());
  if (foreignKeyUpdates != null) {
   statements.addAll(foreignKeyUpdates);
  }

  // Old triggers are dropped before new ones are created, because CREATE TRIGGER IF NOT EXISTS
  // would otherwise keep an existing trigger with its old body.
  List<String> dropStatements = this.buildDropStatements();
  if (dropStatements != null) {
   statements.addAll(dropStatements);
  }

  List<String> triggers = this.createTriggers();
  if (triggers != null) {
   statements.addAll(triggers);
  }

  // Column additions run against the database as it is now, so they list only what is still
  // missing at the moment the statements are built.
  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV2, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV2, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  return statements;
 }

 /**
  * Adds only the normalized-title column to items.
  */
 public List<String> upgradeToVersion3(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 2->3!");
  List<String> statements = new ArrayList<>();
  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV3, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion4(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 3->4!");
  List<String> statements = new ArrayList<>();
  // Rebuilds all triggers with a drop followed by a create, then adds the orientation, location
  // name, latitude and longitude columns to items.
  List<String> dropStatements = this.buildDropStatements();
  if (dropStatements != null) {
   statements.addAll(dropStatements);
  }

  List<String> triggers = this.createTriggers();
  if (triggers != null) {
   statements.addAll(triggers);
  }

  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV4, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion5(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 4->5!");
  List<String> statements = new ArrayList<>();
  // Adds owner and related columns to items, groups and participants, then creates the
  // group-to-group table.
  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV5, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV5, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  List<String> participantColumns = this.addMissingColumns("ZSHAREPARTICIPANT", this.shareParticipantColumnsV5, database);
  if (participantColumns != null) {
   statements.addAll(participantColumns);
  }

  statements.add(MediaLibraryDatabase.createTableSql(this.groupToGroupRelation));
  // Creates the V3 event tables and drops the earlier ZSHAREFROMEVENTS and ZSHARETOEVENTS, then
  // rebuilds the triggers, which refer to the V3 names.
  statements.add(MediaLibraryDatabase.createTableSql(this.shareFromEventsTable));
  statements.add("DROP TABLE " + "ZSHAREFROMEVENTS");
  statements.add(MediaLibraryDatabase.createTableSql(this.shareToEventsTable));
  statements.add("DROP TABLE " + "ZSHARETOEVENTS");
  List<String> dropStatements = this.buildDropStatements();
  if (dropStatements != null) {
   statements.addAll(dropStatements);
  }

  List<String> triggers = this.createTriggers();
  if (triggers != null) {
   statements.addAll(triggers);
  }

  return statements;
 }

 List<String> upgradeToVersion6(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 5->6!");
  List<String> statements = new ArrayList<>();
  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV6, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  // Adds the location and quality columns to items, then creates every index from
  // createAllIndexes.
  List<String> indexes = this.createAllIndexes();
  if (indexes != null) {
   statements.addAll(indexes);
  }

  return statements;
 }

 List<String> upgradeToVersion7(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 6->7!");
  List<String> statements = new ArrayList<>();
  // Adds only the release-date column to groups.
  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV7, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion8(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 7->8!");
  List<String> statements = new ArrayList<>();
  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV8, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  // Drops the older single item index by name before recreating the per-column indexes.
  List<String> droppedIndexes = this.dropIndexes(new String[]{"index_ZMEDIAITEM"});
  if (droppedIndexes != null) {
   statements.addAll(droppedIndexes);
  }

  List<String> indexes = this.createAllIndexes();
  if (indexes != null) {
   statements.addAll(indexes);
  }

  return statements;
 }

 List<String> upgradeToVersion9(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 8->9!");
  List<String> statements = new ArrayList<>();
  // Adds only the scene-count column to groups.
  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV9, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion10(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 9->10!");
  List<String> statements = new ArrayList<>();
  // Adds participant date and MDN columns, and item face and curation-version columns.
  List<String> participantColumns = this.addMissingColumns("ZSHAREPARTICIPANT", this.shareParticipantColumnsV10, database);
  if (participantColumns != null) {
   statements.addAll(participantColumns);
  }

  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV10, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  return statements;
 }

 List<String> buildDropStatements() {
  // Drops each trigger that createTriggers makes, by the same prefix-and-table names: three
  // delete_ triggers, subtracting_ and adding_ on the entry table, and adding_group_count_ on
  // groups.
  List<String> statements = new ArrayList<>();
  statements.add(this.deleteTriggerName("ZMEDIAITEM"));
  statements.add(this.deleteTriggerName("ZMEDIAGROUP"));
  statements.add(this.deleteTriggerName("ZSHAREPARTICIPANT"));
  statements.add(this.dropSubtractingTrigger("ZMEDIAGROUPENTRY"));
  statements.add(this.dropAddingGroupCountTrigger("ZMEDIAGROUP"));
  statements.add(this.dropAddingTrigger("ZMEDIAGROUPENTRY"));
  return statements;
 }

 /**
  * Returns the live list, not a copy, so changes made by the caller show up here.
  */
 public List<NamedTable> getAllTables() {
  return this.allTables;
 }

 List<String> createAllIndexes() {
  // Indexes for items, groups and group-to-group links; the group list is empty, so that step adds
  // nothing.
  List<String> statements = new ArrayList<>();
  statements.addAll(this.createIndexes("ZMEDIAITEM", this.itemIndexColumns));
  statements.addAll(this.createIndexes("ZMEDIAGROUP", this.groupIndexColumns));
  statements.addAll(this.createIndexes("ZMEDIAGROUPTOGROUP", this.groupToGroupIndexColumns));
  return statements;
 }

 List<String> upgradeToVersion11(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 10->11!");
  List<String> statements = new ArrayList<>();
  // Creates the notification table, adds the participant auth-mode and sources columns, then
  // creates the notifiers link table.
  statements.add(MediaLibraryDatabase.createTableSql(this.notificationTable));
  List<String> participantColumns = this.addMissingColumns("ZSHAREPARTICIPANT", this.shareParticipantColumnsV11, database);
  if (participantColumns != null) {
   statements.addAll(participantColumns);
  }

  statements.add(MediaLibraryDatabase.createTableSql(this.notifiersRelation));
  return statements;
 }

 List<String> createTriggers() {
  List<String> statements = new ArrayList<>();
  // When an item row is deleted, its group entries and the share events of type 1 that point at it
  // are removed first.
  HashMap<String, String> itemDeletes = new HashMap<>();
  itemDeletes.put("ZMEDIAGROUPENTRY", "ZITEM = old." + idProperty.getColumnName());
  itemDeletes.put("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFromProperty.getColumnName() + " = old." + idProperty.getColumnName() + " AND " + ShareEvent.PROPERTY_EVENT_TYPE.getColumnName() + " = 1");
  itemDeletes.put("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedToProperty.getColumnName() + " = old." + idProperty.getColumnName() + " AND " + ShareEvent.PROPERTY_EVENT_TYPE.getColumnName() + " = 1");
  statements.add(this.createDeleteTrigger("ZMEDIAITEM", itemDeletes));
  HashMap<String, String> groupDeletes = new HashMap<>();
  // When a group row is deleted, its entries, its group-to-group links on either side, and the
  // share events of type 2 that point at it are removed.
  groupDeletes.put("ZMEDIAGROUPENTRY", "ZGROUP = old." + idProperty.getColumnName());
  groupDeletes.put("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP = old." + idProperty.getColumnName() + " OR ZGROUP = old." + idProperty.getColumnName());
  groupDeletes.put("ZSHAREFROMEVENTSV3", ShareFromEvent.itemsSharedFromProperty.getColumnName() + " = old." + idProperty.getColumnName() + " AND " + ShareEvent.PROPERTY_EVENT_TYPE.getColumnName() + " = 2");
  groupDeletes.put("ZSHARETOEVENTSV3", ShareToEvent.itemsSharedToProperty.getColumnName() + " = old." + idProperty.getColumnName() + " AND " + ShareEvent.PROPERTY_EVENT_TYPE.getColumnName() + " = 2");
  statements.add(this.createDeleteTrigger("ZMEDIAGROUP", groupDeletes));
  // When a participant row is deleted, all share events that name it are removed, whatever their
  // type.
  HashMap<String, String> participantDeletes = new HashMap<>();
  participantDeletes.put("ZSHAREFROMEVENTSV3", ShareFromEvent.sharedFromProperty.getColumnName() + " = old." + idProperty.getColumnName());
  participantDeletes.put("ZSHARETOEVENTSV3", ShareToEvent.sharedToProperty.getColumnName() + " = old." + idProperty.getColumnName());
  statements.add(this.createDeleteTrigger("ZSHAREPARTICIPANT", participantDeletes));
  // Count triggers: for example, adding an item to group 7 that holds 3 entries and 2 child groups
  // sets its count to 4 + 2 = 6.
  statements.add(this.createSubtractingTrigger("ZMEDIAGROUPENTRY"));
  statements.add(this.createAddingTrigger("ZMEDIAGROUPENTRY"));
  statements.add(this.createAddingGroupCountTrigger("ZMEDIAGROUP"));
  return statements;
 }

 void clearBlankItemTitles() {
  RtLog2.info("RP-MediaLibrary", "updateFromVersion3To4: start");
  MediaLibrary library = MediaLibrary.getInstance();
  // Loads the entities matched by query 0 and treats each one as a MediaItem in the loop below.
  List items = library.queryEntitiesQuietly(new MediaPropertyQuery(0));
  RtLog2.info("RP-MediaLibrary", "updateFromVersion3To4: Items retrieved: " + items.size());
  final List changedItems = new ArrayList<>();
  for (MediaItem item : (List<MediaItem>) items) {
   // Items whose title is an automatic title get a null title, and only those items are saved.
   if (IMPUtil.isAutoTitle(item.getTitle())) {
    item.setTitle(null);
    changedItems.add(item);
   }
  }

  // All changed items go into one save call; the listener only logs the outcome and the number of
  // items.
  library.saveEntities(changedItems, new MediaLibrarySaveListener() {
   @Override
   public void mediaLibraryDidSave(MediaLibrary savedLibrary, Exception error) {
    if (error != null) {
     RtLog2.errorWithCause("RP-MediaLibrary", "updateFromVersion3To4: save failed " + changedItems.size(), error);
    } else {
     RtLog2.info("RP-MediaLibrary", "updateFromVersion3To4: save completed " + changedItems.size());
    }
   }
  });
 }

 /**
  * Index follows the slot order of tables, 0 to 5; any other index throws
  * ArrayIndexOutOfBoundsException.
  */
 public ReflectiveMethodInfo getTable(int index) {
  return this.tables[index];
 }

 public ReflectiveMethodInfo getTableForEntity(MediaObject entity) {
  return this.getTableForClass(entity.getClass());
 }

 /**
  * Checks the slots in order and returns the first table listing exactly this class, compared with
  * equals, so a subclass that is not listed does not match. A RealTimesGroup, for example,
  * resolves to the group table in slot 1. Tables with null parameterTypes are skipped, and a class
  * with no match throws IllegalArgumentException.
  */
 public ReflectiveMethodInfo getTableForClass(Class<?> entityClass) {
  for (ReflectiveMethodInfo table : this.tables) {
   Class[] entityClasses = table.parameterTypes;
   if (entityClasses != null) {
    if (entityClasses.length == 1) {
     if (entityClasses[0].equals(entityClass)) {
      return table;
     }
    } else {
     for (Class candidate : entityClasses) {
      if (candidate.equals(entityClass)) {
       return table;
      }
     }
    }
   }
  }

  throw new IllegalArgumentException("DataModel: unknown entity: " + entityClass.getName());
 }

 /**
  * Returns null when the slot has no path under that key, which is always the case for slots 3 to
  * 5.
  */
 public JoinPath getUpdate(int tableIndex, String key) {
  return this.updatesByVersion[tableIndex].get(key);
 }

 List<String> upgradeToVersion12(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 11->12!");
  List<String> statements = new ArrayList<>();
  // Adds the comment-id and initiators-count columns to notifications.
  List<String> notificationColumns = this.addMissingColumns("ZNOTIFICATION", this.notificationColumnsV12, database);
  if (notificationColumns != null) {
   statements.addAll(notificationColumns);
  }

  return statements;
 }

 String buildItemCountUpdate(String groupId) {
  // Sets the group's item count to its entry rows plus the child groups where it is the parent. A
  // group with 4 entries and 1 child group gets 5. The groupId text is used as-is, so it may be a
  // literal or a trigger row reference.
  return "UPDATE ZMEDIAGROUP SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getColumnName() + "= (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = " + groupId + ")+(SELECT COUNT(*)FROM ZMEDIAGROUPTOGROUP  WHERE ZMEDIAGROUPTOGROUP.ZPARENTGROUP = " + groupId + " ) WHERE ZMEDIAGROUP." + idProperty.getColumnName() + " = " + groupId;
 }

 List<String> upgradeToVersion13(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 12->13!");
  List<String> statements = new ArrayList<>();
  // Adds the new-item-count column to notifications, and the storage-type and external-media-id
  // columns to items.
  List<String> notificationColumns = this.addMissingColumns("ZNOTIFICATION", this.notificationColumnsV13, database);
  if (notificationColumns != null) {
   statements.addAll(notificationColumns);
  }

  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV13, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion14(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 13->14");
  List<String> statements = new ArrayList<>();
  // Adds only the date-taken column to items.
  List<String> itemColumns = this.addMissingColumns("ZMEDIAITEM", this.itemColumnsV14, database);
  if (itemColumns != null) {
   statements.addAll(itemColumns);
  }

  return statements;
 }

 List<String> upgradeToVersion15(SQLiteDatabase database) {
  RtLog2.error("RP-MediaLibrary", "Database update needs to happen 14->15");
  List<String> statements = new ArrayList<>();
  // Adds only the artwork URL column to groups.
  List<String> groupColumns = this.addMissingColumns("ZMEDIAGROUP", this.groupColumnsV15, database);
  if (groupColumns != null) {
   statements.addAll(groupColumns);
  }

  return statements;
 }
}
