/*
 * Describes a media-library lookup as plain data. For each entity type it holds a set of property
 * predicates, an ordered list of sort descriptors and a limit, plus flags and result lists that
 * other code reads back. The static factories create a query of a primary type (0, 1 or 2). They
 * add predicates that compare one value (comparison 0) or a whole list (comparison 5), then
 * usually call setDefaultSortOrder. The primary type decides which slot addPredicate,
 * getTypePredicates and setDefaultSortOrder work on. Results are attached later through setItems
 * and setAdditionalItems and read through getItems and getAdditionalItems.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media4.DeviceManager;
import app.media4.MediaDatabaseSchema;
import app.media4.MediaPropertyPredicate;
import app.media4.RtLog2;
import app.media4.SortDescriptor;

public final class MediaPropertyQuery
{
  // Filtering predicates -- one set per query type
  private ArrayList<HashSet<MediaPropertyPredicate>> predicates;

  // Results fetched for the query
  private List<MediaObject> items;

  // Sort orders -- one list per query type
  private ArrayList<List<SortDescriptor>> sortOrders;

  /**
   * Starts as PropertySet(0); setProperties replaces it with a new PropertySet built from the
   * caller's set.
   */
  private PropertySet properties;

  // The primary type of entities in the query
  private int type;

  private boolean distinct;

  private boolean closed;

  // Limits, indexed by type
  private int[] limits;

  /**
   * Set through setReversed, which unboxes a Boolean.
   */
  private boolean reversed;

  private boolean exclusive;

  /**
   * Read back through isExpandGroups; nothing in this class acts on it.
   */
  private boolean expandGroups;

  // Entities added to the query's results, such as items still being transferred
  private List<MediaObject> additionalItems;

  /**
   * Gates getAdditionalItems: while false, that method returns null even after setAdditionalItems.
   */
  private boolean includeAdditionalItems;

  /**
   * Creates every per-type slot here, so getPredicates and getSortOrders never return null for
   * types 0 to 5.
   */
  public MediaPropertyQuery(int type) {
    this.type = type;
    this.properties = new PropertySet(0);

    predicates = new ArrayList<>(6);
    for (int i = 0; i < 6; i++) {
      predicates.add(new HashSet<MediaPropertyPredicate>());
    }

    sortOrders = new ArrayList<>(6);
    for (int i = 0; i < 6; i++) {
      sortOrders.add(new ArrayList<SortDescriptor>());
    }

    distinct = false;
    closed = false;
    reversed = false;
    // Twelve limit slots, more than the six predicate and sort slots. getLimit and setLimit index
    // this array directly, so they accept types 0 to 11 and throw ArrayIndexOutOfBoundsException
    // for anything else.
    limits = new int[12];
    for (int i = 0; i < limits.length; i++) {
      limits[i] = Integer.MAX_VALUE;
    }

    // After these assignments only slots 0, 1 and 5 keep Integer.MAX_VALUE; every other slot
    // starts at zero until setLimit changes it.
    limits[3]  = 0;
    limits[2]  = 0;
    limits[4]  = 0;
    limits[7]  = 0;
    limits[6]  = 0;
    limits[7]  = 0;
    limits[8]  = 0;
    limits[9]  = 0;
    limits[10] = 0;
    limits[11] = 0;
  }

  /**
   * Matches both ids with single-value comparison 0 on an item (type 0) query and sets no sort
   * order.
   */
  static public MediaPropertyQuery forPersistentAndDeviceIds(String persistentId, String deviceId) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    query.addPredicate(new MediaPropertyPredicate(persistentId, MediaEntity.PROPERTY_PERSISTENT_ID, 0));
    query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
    return query;
  }

  /**
   * One id gives a single-value predicate and several give one list predicate with comparison 5.
   * An empty list adds nothing, so the query has no filter at all. A null list throws
   * NullPointerException at size().
   */
  static public MediaPropertyQuery forGlobalPersistentIds(List<String> global_persistentIds) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    int count = global_persistentIds.size();
    if (count > 0) {
      MediaPropertyPredicate predicate;
      if (count > 1) {
        predicate = new MediaPropertyPredicate(global_persistentIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5);
      } else {
        predicate = new MediaPropertyPredicate(global_persistentIds.get(0), MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0);
      }
      query.addPredicate(predicate);
    }

    return query;
  }

  /**
   * Type 0 counterpart of forGroupProperty; addListPredicate decides, from the list's size, which
   * predicate is added.
   */
  private static <T> MediaPropertyQuery forPropertyValues(List<T> values, MediaProperty property, SortDescriptor sortOrder) {
    return addListPredicate(new MediaPropertyQuery(0), values, property, sortOrder);
  }

  /**
   * Builds a group (type 1) query. Null and empty lists are treated alike and add no predicate, so
   * passing both empty leaves only the sort order.
   */
  static public MediaPropertyQuery forPersistentAndDeviceLists(List<String> persistentIds, List<String> deviceIds, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(1);

    int persistentCount = (persistentIds != null) ? persistentIds.size() : 0;
    int deviceCount = (deviceIds != null) ? deviceIds.size() : 0;

    if (persistentCount > 0) {
      MediaPropertyPredicate predicate;
      if (persistentCount > 1) {
        predicate = new MediaPropertyPredicate(persistentIds, MediaEntity.PROPERTY_PERSISTENT_ID, 5);
      } else {
        predicate = new MediaPropertyPredicate(persistentIds.get(0), MediaEntity.PROPERTY_PERSISTENT_ID, 0);
      }
      query.addPredicate(predicate);
    }

    if (deviceCount > 0) {
      MediaPropertyPredicate predicate;
      if (deviceCount > 1) {
        predicate = new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5);
      } else {
        predicate = new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0);
      }
      query.addPredicate(predicate);
    }

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  // query for Events or Participants by user ID sorted by sortOrder
  static public MediaPropertyQuery forParticipants(List<String> userIDs, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(2);

    int numUsers = userIDs.size();
    if (numUsers > 0) {
      MediaPropertyPredicate p;
      if (numUsers > 1)
        p = new MediaPropertyPredicate(userIDs, ShareParticipant.PROPERTY_SHARED_ID, 5);
      else
        p = new MediaPropertyPredicate(userIDs.get(0), ShareParticipant.PROPERTY_SHARED_ID, 0);

      query.addPredicate(p);
    }

    query.addPredicate(ownerPredicate());

    query.setDefaultSortOrder(sortOrder);
    return query;

  }

  /**
   * Unlike forPersistentAndDeviceLists, a one-element list still becomes a list predicate with
   * comparison 5.
   */
  static public MediaPropertyQuery forGlobalAndDeviceLists(List<String> global_persistentIds, List<String> deviceIds, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    if (global_persistentIds != null && global_persistentIds.size() > 0) {
      MediaPropertyPredicate p = new MediaPropertyPredicate(global_persistentIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5);
      query.addPredicate(p);
    }

    if (deviceIds != null && deviceIds.size() > 0) {
      MediaPropertyPredicate p = new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5);
      query.addPredicate(p);
    }

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  /**
   * Used only to label types in toString; type 3 and any value above 5 print as UNKNOWN.
   */
  private String typeName(int type) {
    String result;

    switch (type) {
      case 0:
        result = "ITEM";
        break;

      case 1:
        result = "GROUP";
        break;

      case 2:
        result = "PARTICIPANT";
        break;

      case 4:
        result = "SHARE_FROM_EVENT";
        break;

      case 5:
        result = "SHARE_TO_EVENT";
        break;

      default:
        result = "UNKNOWN";
        break;
    }

    return result;
  }

  private static MediaPropertyPredicate ownerPredicate()
  {
    DeviceManager manager = DeviceManager.getInstance();
    ArrayList<String> guids = new ArrayList<>();

    Device cloud = manager.findDeviceByFlags(8);
    if (cloud != null) {
      cloud.getSession();
    }

    MediaPropertyPredicate pred = null;

    int count = guids.size();
    if (count > 0) {
      if (count > 1)
        pred = new MediaPropertyPredicate(guids, MediaEntity.PROPERTY_OWNERID, 5);
      else
        pred = new MediaPropertyPredicate(guids.get(0), MediaEntity.PROPERTY_OWNERID, 0);
    } else {
      pred = new MediaPropertyPredicate(null, MediaEntity.PROPERTY_OWNERID, 15);
      RtLog2.error("RP-MediaLibrary", "MediaPropertyPredicate: No user guids for device type cloud.");
    }

    return pred;
  }

  /**
   * Each argument adds a predicate only when it is set: an itemType or localFileLocation of zero,
   * and a null or empty localId, add nothing. Item type and file location use comparison 8, the
   * device id comparison 0.
   */
  static public MediaPropertyQuery forItemTypes(int itemType, String localId, int localFileLocation, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    if (itemType != 0) {
      MediaPropertyPredicate p = new MediaPropertyPredicate(itemType, MediaItem.mediaType, 8);
      query.addPredicate(p);
    }

    if (localId != null && localId.length() > 0) {
      MediaPropertyPredicate p;
      p = new MediaPropertyPredicate(localId, MediaEntity.PROPERTY_DEVICE_ID, 0);

      query.addPredicate(p);
    }

    if (localFileLocation != 0) {
      MediaPropertyPredicate p;
      p = new MediaPropertyPredicate(localFileLocation, MediaItem.localFileLocation, 8);

      query.addPredicate(p);
    }

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  /**
   * Splits the device ids by count. One id is passed to forItemTypes as localId, and three ids
   * skip that step and become one list predicate with comparison 5. Null or empty adds no device
   * filter.
   */
  static public MediaPropertyQuery forItemTypesAndIds(int itemType, ArrayList<String> localIds, int localFileLocation, SortDescriptor sortOrder) {
    MediaPropertyQuery query;

    int numIds = localIds != null ? localIds.size() : 0;

    // if only one device id, add to the initializer
    String localId = null;
    if (numIds == 1)
      localId = localIds.get(0);

    query = forItemTypes(itemType, localId, localFileLocation, sortOrder);

    if (numIds > 1) {
      MediaPropertyPredicate p;
      p = new MediaPropertyPredicate(localIds, MediaEntity.PROPERTY_DEVICE_ID, 5);

      query.addPredicate(p);
    }

    return query;
  }

  /**
   * Wraps the single type in a list so that forGroupProperty, through addListPredicate, adds a
   * comparison 0 predicate to a group (type 1) query.
   */
  public static MediaPropertyQuery forGroupType(int groupType, SortDescriptor sortOrder)
  {
    // Return groups of the given type
    List<Integer> groupTypes = new ArrayList<>();
    groupTypes.add(groupType);
    return forGroupProperty(groupTypes, MediaItemGroup.PROPERTY_GROUP_TYPE, sortOrder);
  }

  /**
   * Matches the one global persistent id that savedRTG returns for saved items. It narrows the
   * match to savedDeviceIDs when any are given and marks the query distinct.
   */
  public static MediaPropertyQuery forSavedRealTimes(RealTimesGroup savedRTG, List<String> savedDeviceIDs, SortDescriptor sortOrder) {
    MediaPropertyQuery q = new MediaPropertyQuery(0);
    String savedRTGPID = savedRTG.getGPIDForSavedRealTimes();

    // only query on device ids if specified
    if (savedDeviceIDs != null && savedDeviceIDs.size() > 0)
    {
      MediaPropertyPredicate p = new MediaPropertyPredicate(savedDeviceIDs, MediaEntity.PROPERTY_DEVICE_ID, 5);
      q.addPredicate(p);
    }

    MediaPropertyPredicate p = new MediaPropertyPredicate(savedRTGPID, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0);
    q.addPredicate(p);

    q.setDefaultSortOrder(sortOrder);
    q.setDistinct(true);
    return q;
  }

  /**
   * Adds the predicate to the query's primary type and returns the same query, so calls can be
   * chained.
   */
  static MediaPropertyQuery addLongPredicate(MediaPropertyQuery query, Long value) {
    MediaPropertyPredicate predicate = new MediaPropertyPredicate(value, MediaItem.groupIds, 0);
    query.addPredicate(predicate);
    return query;
  }

  /**
   * list must not be null. Unlike the factories that skip empty input, an empty list still adds a
   * predicate comparing the property with null, so the query is filtered rather than left open.
   * The sort order goes to the query's primary type.
   */
  private static <T> MediaPropertyQuery addListPredicate(MediaPropertyQuery query, List<T> list, MediaProperty property, SortDescriptor sortOrder) {
    int count = list.size();
    MediaPropertyPredicate predicate = null;
    if (count > 1) {
      predicate = new MediaPropertyPredicate(list, property, 5);
    } else if (count == 1) {
      predicate = new MediaPropertyPredicate(list.get(0), property, 0);
    } else {
      predicate = new MediaPropertyPredicate(null, property, 0);
    }

    query.addPredicate(predicate);

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  /**
   * url must not be null; the match is on its toString form.
   */
  static public MediaPropertyQuery forUrl(URL url) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);
    MediaPropertyPredicate p = new MediaPropertyPredicate(url.toString(), MediaItem.assetUrl, 0);
    query.addPredicate(p);
    return query;
  }

  /**
   * Goes through forGlobalPersistentIds with a one-element list, which yields a single-value
   * comparison 0 predicate.
   */
  static public MediaPropertyQuery forGlobalPersistentId(String global_persistentId) {
    ArrayList<String> pids = new ArrayList<String>(1);
    pids.add(global_persistentId);

    return forGlobalPersistentIds(pids);
  }

  static public MediaPropertyQuery forGlobalAndDeviceIds(String global_persistentId, String deviceId) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    query.addPredicate(new MediaPropertyPredicate(global_persistentId, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
    query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
    return query;
  }

  /**
   * Builds a group (type 1) query that fixes group type 8 and subtype 64. It matches the release
   * date by its millisecond value, so a date that differs by one millisecond does not match.
   * releaseDate must not be null.
   */
  static public MediaPropertyQuery forGroupTitleAndDate(String title, Date releaseDate) {
    MediaPropertyQuery query = new MediaPropertyQuery(1);

    query.addPredicate(new MediaPropertyPredicate(8, MediaItemGroup.PROPERTY_GROUP_TYPE, 0));
    query.addPredicate(new MediaPropertyPredicate(64, MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 0));
    query.addPredicate(new MediaPropertyPredicate(releaseDate.getTime(), MediaEntity.PROPERTY_RELEASE_DATE, 0));
    query.addPredicate(new MediaPropertyPredicate(title, MediaEntity.PROPERTY_TITLE, 0));

    // Only query on the owner's user id
    String userId = AppConfig.getSubscriberId();
    // With no subscriber id the owner predicate is left out, so groups of any owner can match.
    if (userId != null) {
      query.addPredicate(new MediaPropertyPredicate(userId, MediaEntity.PROPERTY_OWNERID, 1));
    }

    // sorted by insertion date
    query.setDefaultSortOrder(new SortDescriptor(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, true));

    return query;
  }

  /**
   * Shared by forItemIds and forCollections. The first list is matched on property and the second
   * on device id. Each list is skipped when null or empty, and a one-element list becomes a
   * comparison 0 predicate instead of a list.
   */
  private static MediaPropertyQuery addListPredicates(ArrayList<String> gpid_list, ArrayList<String> deviceIds, MediaProperty property, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(0);

    int gpidCount = (gpid_list != null) ? gpid_list.size() : 0;
    int deviceIdCount = (deviceIds != null) ? deviceIds.size() : 0;

    if (gpidCount > 0) {
      MediaPropertyPredicate predicate = null;
      if (gpidCount > 1)
      {
        predicate = new MediaPropertyPredicate(gpid_list, property, 5);
      }
      else
      {
        predicate = new MediaPropertyPredicate(gpid_list.get(0), property, 0);
      }

      query.addPredicate(predicate);
    }

    if (deviceIdCount > 0) {
      MediaPropertyPredicate predicate = null;
      if (deviceIdCount > 1)
      {
        predicate = new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5);
      }
      else
      {
        predicate = new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0);
      }

      query.addPredicate(predicate);
    }

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  static public MediaPropertyQuery forItemIds(ArrayList<String> gpid_list, ArrayList<String> deviceIds, SortDescriptor sortOrder) {
    return addListPredicates(gpid_list, deviceIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, sortOrder);
  }

  /**
   * Passing null device ids means forParentGroupAndDeviceIds adds no device predicate.
   */
  static public MediaPropertyQuery forParentGroupIds(ArrayList<String> gpid_list, SortDescriptor sortOrder) {
    return MediaPropertyQuery.forParentGroupAndDeviceIds(gpid_list, null, sortOrder);
  }

  private static <T> MediaPropertyQuery forGroupProperty(List<T> values, MediaProperty property, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(1);
    return addListPredicate(query, values, property, sortOrder);
  }

  /**
   * The parent is always filtered: with no parent ids given, the query matches groups whose parent
   * id property is null. forGroups relies on this to find top-level groups.
   */
  static public MediaPropertyQuery forParentGroupAndDeviceIds(List<String> parentGpids, List<String> deviceIds, SortDescriptor sortOrder) {
    MediaPropertyQuery query = new MediaPropertyQuery(1);

    int parentCount = (parentGpids != null) ? parentGpids.size() : 0;
    int deviceCount = (deviceIds != null) ? deviceIds.size() : 0;

    if (parentCount > 0) {
      MediaPropertyPredicate predicate;
      if (parentCount > 1) {
        predicate = new MediaPropertyPredicate(parentGpids, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 5);
      } else {
        predicate = new MediaPropertyPredicate(parentGpids.get(0), MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
      }
      query.addPredicate(predicate);
    } else {
      // query for null parent group ids
      query.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
    }

    if (deviceCount > 0) {
      MediaPropertyPredicate predicate;
      if (deviceCount > 1) {
        predicate = new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5);
      } else {
        predicate = new MediaPropertyPredicate(deviceIds.get(0), MediaEntity.PROPERTY_DEVICE_ID, 0);
      }
      query.addPredicate(predicate);
    }

    query.setDefaultSortOrder(sortOrder);
    return query;
  }

  /** Items of the collections cids on the devices deviceIds. */
  static public MediaPropertyQuery forCollections(ArrayList<String> cids, ArrayList<String> deviceIds, SortDescriptor sortOrder) {
    return addListPredicates(cids, deviceIds, MediaItem.groupIds, sortOrder);
  }

  /**
   * Items of the media types mediaTypes on the devices deviceIds; items transferred to a device
   * are among them, so includesTransferred adds no filter.
   */
  static public MediaPropertyQuery forItems(int mediaTypes, ArrayList<String> deviceIds, boolean includesTransferred, SortDescriptor sortOrder) {
    return forItemTypesAndIds(mediaTypes, deviceIds, 0, sortOrder);
  }

  /** Groups whose parent is one of pids, on the devices deviceIds. */
  static public MediaPropertyQuery forGroupContents(ArrayList<String> pids, ArrayList<String> deviceIds, SortDescriptor sortOrder) {
    return forParentGroupAndDeviceIds(pids, deviceIds, sortOrder);
  }

  /** Top-level groups (no parent) on the devices deviceIds. */
  static public MediaPropertyQuery forGroups(ArrayList<String> deviceIds, SortDescriptor sortOrder) {
    return forParentGroupAndDeviceIds(null, deviceIds, sortOrder);
  }

  /**
   * Matches database ids, by MediaDatabaseSchema.idProperty, on an item (type 0) query.
   */
  public static MediaPropertyQuery forLongProperty(List<Long> longs, SortDescriptor sortOrder) {
    return forPropertyValues(longs, MediaDatabaseSchema.idProperty, sortOrder);
  }

  // Gives each media item its own insertion and modification date, one second apart,
  // with earlier items in the list receiving later dates.
  private void stampInsertionDates(List<MediaObject> items) {
    // One base time for the whole batch keeps the one-second spacing exact.
    Date insertionDate = new Date();

    if (items != null) {
      int itemCount = items.size();
      int index = 0;

      for (MediaObject mediaObject : items) {
        // For example, with three items and base time T, the first gets T + 3000 ms, the second T
        // + 2000 ms and the third T + 1000 ms. Entries that are not MediaItem still advance index,
        // so spacing follows list position.
        Date nextDate = new Date(insertionDate.getTime() + ((itemCount - index) * 1000L));

        if (mediaObject instanceof MediaItem) {
          MediaItem item = (MediaItem) mediaObject;
          item.setLibraryInsertionDate(nextDate);
          item.setLastModificationDate(nextDate);
        }
        index++;
      }
    }
  }

  /**
   * A null sortOrder clears the type's list. Otherwise the list is replaced by just this
   * descriptor, dropping any earlier ones. A type outside 0 to 5 throws through getSortOrders.
   */
  public void setSortOrder(SortDescriptor sortOrder, int type) {
    List<SortDescriptor> list = getSortOrders(type);
    if (sortOrder == null) {
      if (list.size() > 0)
        list.clear();
    } else {
      list.clear();
      list.add(sortOrder);
    }
  }

  /**
   * Adds to the primary type's set; since that is a HashSet, a predicate equal to one already
   * there leaves the set unchanged.
   */
  public void addPredicate(MediaPropertyPredicate predicate) {
    if (predicate == null)
      throw new IllegalArgumentException();

    addPredicate(predicate, type);
  }

  public void addPredicate(MediaPropertyPredicate predicate, int type) {
    if (predicate == null)
      throw new IllegalArgumentException();

    getPredicates(type).add(predicate);
  }

  /**
   * Whether groups in the result also bring their items.
   */
  public void setExpandGroups(boolean expandGroups) {
    this.expandGroups = expandGroups;
  }

  public boolean isExpandGroups() {
    return expandGroups;
  }

  public void setExclusive(boolean exclusive) {
      this.exclusive = exclusive;
  }

  public boolean isClosed() {
    return closed;
  }

  public int getLimit(int type) {
    return limits[type];
  }

  /**
   * A null predicate, or one not in the set, is silently ignored, unlike addPredicate, which
   * throws on null.
   */
  public void removePredicate(MediaPropertyPredicate predicate) {
    removePredicate(predicate, type);
  }

  public void removePredicate(MediaPropertyPredicate predicate, int type) {
    if (predicate == null)
      return;

    getPredicates(type).remove(predicate);
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  public boolean isDistinct() {
    return distinct;
  }

  /**
   * Each call restamps every MediaItem in the list with fresh dates before returning it, so two
   * calls give different dates. When no items were set it returns null.
   */
  public List<MediaObject> getItems() {
    stampInsertionDates(items);
    return items;
  }

  /**
   * Returns null when the type has no sort order.
   */
  public SortDescriptor getFirstSortOrder(int type) {
    List<SortDescriptor> orders = getSortOrders(type);

    return orders.size() > 0 ? orders.get(0) : null;
  }

  public void setAdditionalItems(List<MediaObject> additionalItems) {
    this.additionalItems = additionalItems;
  }

  public void setIncludeAdditionalItems(boolean includeAdditionalItems) {
    this.includeAdditionalItems = includeAdditionalItems;
  }

  /** The entities added to the results, or null when none are to be added. */
  public List<MediaObject> getAdditionalItems() {
    return includeAdditionalItems ? additionalItems : null;
  }

  public void setItems(List<MediaObject> items) {
    this.items = items;
  }

  /**
   * Returns the stored list itself, so changes to it change the query.
   */
  public List<SortDescriptor> getSortOrders(int type) {
    if (type < 0 || type > 5) {
      throw new IllegalArgumentException();
    }
    return sortOrders.get(type);
  }

  public Set<MediaPropertyPredicate> getTypePredicates() {
    return getPredicates(type);
  }

  public int getType() {
    return type;
  }

  public SortDescriptor getSortOrder() {
    return getFirstSortOrder(type);
  }

  public boolean isReversed() {
    return reversed;
  }

  /**
   * Returns the stored set itself, so changes made through it change the query.
   */
  public Set<MediaPropertyPredicate> getPredicates(int type) {
    if (type < 0 || type > 5) {
      throw new IllegalArgumentException();
    }

    return predicates.get(type);
  }

  /**
   * Searches only the primary type's predicates. If several match both comparison and property,
   * the last one in HashSet iteration order wins, which is not insertion order. Returns null when
   * none match.
   */
  public MediaPropertyPredicate findPredicate(MediaProperty property, int comparison) {
    MediaPropertyPredicate result = null;

    for (MediaPropertyPredicate predicate : getTypePredicates()) {
      if (predicate.getComparison() == comparison) {
        if (predicate.getProperty().equals(property)) {
          result = predicate;
        }
      }
    }

    return result;
  }

  /**
   * No range check beyond the array's own: type must be 0 to 11.
   */
  public void setLimit(int type, int limit) {
    this.limits[type] = limit;
  }

  /**
   * Holds a new PropertySet built from set, not set itself.
   */
  public void setProperties(@NonNull PropertySet set) {
    this.properties = new PropertySet(set);
  }

  /**
   * Produces, for example, "Type: ITEM;    p[ITEM]:a && b  sortyBy [x, y]". Predicates are grouped
   * per type and joined with &&. Sort orders of all six types run together in one bracket, which
   * is closed only when at least one exists.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Type: " + typeName(type) + ";  ");

    for (int i = 0; i < predicates.size(); i++) {
      Set<MediaPropertyPredicate> set = predicates.get(i);
      int predCount = 0;

      for (Object predicate : set) {
        if (predCount == 0)
          sb.append("  p[" + typeName(i) + "]:");
        else
          sb.append(" && ");

        sb.append(predicate.toString());
        predCount++;
      }
    }

    int sortCount = 0;
    for (int i = 0; i < 6; i++) {
      List<SortDescriptor> list = sortOrders.get(i);
      if (list != null) {
        for (SortDescriptor sortOrder: list) {
          if (sortCount == 0)
            sb.append("  sortyBy [" + sortOrder.toString());
          else
            sb.append(", " + sortOrder.toString());

          sortCount++;
        }
      }
    }

    if (sortCount > 0)
      sb.append("]");

    return sb.toString();
  }

  /**
   * Each list is copied before storing because setSortOrders keeps the list it is given; without
   * the copy both queries would share and change the same lists.
   */
  protected void copySortOrders(MediaPropertyQuery srcQuery) {
    for (int i = 0; i < 6; i++) {
      List<SortDescriptor> list = new ArrayList<>(srcQuery.getSortOrders(i));
      setSortOrders(list, i);
    }
  }

  /**
   * The Boolean argument is unboxed, so null throws NullPointerException.
   */
  public void setReversed(Boolean reversed) {
    this.reversed = reversed;
  }

  /**
   * A non-null list is stored as given, not copied, so later changes by the caller alter the
   * query; null clears the existing list in place.
   */
  public void setSortOrders(List<SortDescriptor> sortOrders, int type) {
    List<SortDescriptor> oldSortOrders = getSortOrders(type);
    if (sortOrders == null) {
      oldSortOrders.clear();
    } else {
      this.sortOrders.set(type, sortOrders);
    }
  }

  /**
   * A non-null set is copied into a new HashSet, so the caller's set stays independent; null
   * empties the current set in place. Both paths reject types outside 0 to 5.
   */
  public void setPredicates(Set<MediaPropertyPredicate> set, int type){
    if (set == null) {
      getPredicates(type).clear();
    } else {
      if (type < 0 || type > 5) {
        throw new IllegalArgumentException();
      }
      this.predicates.set(type, new HashSet<>(set));
    }
  }

  /**
   * Applies only to the primary type, with setSortOrder's rule that null clears the list.
   */
  public void setDefaultSortOrder(SortDescriptor sortOrder) {
    setSortOrder(sortOrder, type);
  }
}
