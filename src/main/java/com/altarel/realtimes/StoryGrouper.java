package com.altarel.realtimes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.media4.BufferedMediaItemProvider;
import app.media4.RtLog2;
import app.media4.StoryProvider;

class StoryGrouper implements StoryProvider {

	private static final String TAG = "RTSDK-StoryCreation";

	static final StoryType homeEventType = StoryType.HOME_EVENT;
	static final StoryType awayEventType = StoryType.AWAY_EVENT;
	static final StoryType tripEventType = StoryType.TRIP_EVENT;
	
	private static void notifyStoryCreated(StoryBuilder storyBuilder, Story story) {
		if (storyBuilder.getStoryConsumer() != null) {
			storyBuilder.getStoryConsumer().onStoryCreated(storyBuilder, story);
		}
	}
	
	private static void notifyStoriesCreated(StoryBuilder storyBuilder, List<Story> stories) {
		for (Story story : stories) {
			notifyStoryCreated(storyBuilder, story);
		}
	}

	static boolean isFarFrom(final Location location, final Location base) {
		// Without a home or a geolocation the item counts as near home, so it never starts or
		// extends a trip on its own.
		if (base != null && location != null && location.hasGeoLocation()) {
			return !base.isWithinRadius(location, 60.0);
		} else {
			return false;
		}
	}
	
	static boolean isStoryFarFrom(final Story story, final Location base) {
		final Location location = story.getLocations().getMainLocation();
		if (location != null && base != null && location.hasGeoLocation()) {
			return !base.isWithinRadius(location, 60.0);
		} else {
			return false;
		}
	}

	private static boolean shouldAddStory(
			final Story story,
			final Location homeLocation,
			final int min,
			final int max) {
		// A null story is never added. A story far from home needs max items, otherwise min.
		return story != null && story.getCount() >= (isStoryFarFrom(story, homeLocation) ? max : min);
	}
	
	private static boolean shouldFlushPending(final Story story, final List<Story> list, final int min) {
		final int size = list.size();
		// False on an empty list; otherwise compares the trip count with the count of the last
		// pending event. For example, trip 20, last pending 10, min 7 gives 13 >= 7, so the
		// pending events are flushed.
		return size == 0 ? false : story.getCount() - list.get(list.size() - 1).getCount() >= min;
	}

	static boolean isSameDay(final Date d1, final Date d2) {
		// Two null dates count as the same day; a single null never does.
		if (d1 == d2) {
			return true;
		} else if (d1 != null && d2 != null) {
			// calculate delta
			long t1 = d1.getTime();
			long t2 = d2.getTime();
			long delta = t1 > t2 ? t1 - t2 : t2 - t1;
			
			// if delta is more than a day they are not same day
			if (delta > 86400000L) {
				return false;
			}
			
			// compare the day numbers in local time
			long offset1 = StoryTitles.calendar.getTimeZone().getOffset(t1);
			long offset2 = StoryTitles.calendar.getTimeZone().getOffset(t2);
			// Compares day numbers after shifting each time by the zone offset in effect at
			// that instant, daylight saving included.
			if ((t1 + offset1) / 86400000L != (t2 + offset2) / 86400000L) {
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	static Location findHomeLocation(StoryBuilder storyBuilder) {
		// load all locations
		LocationCellMap cellMap = new LocationCellMap();
		LocationCell cell = null;
		
		final MediaItemProvider itemProvider = storyBuilder.getMediaItemProvider();
		boolean moveResult = itemProvider.moveToFirst();
		while (moveResult) {
			MediaItem item = itemProvider.getMediaItem();
			if (item == null) {
				moveResult = itemProvider.moveToNext();
				continue;
			}
			
			Location location = item.getLocation();
			if (location == null) {
				moveResult = itemProvider.moveToNext();
				continue;
			}
			
			// Consecutive items inside the active cell are added without searching the map again.
			if (cell == null) {
				cell = cellMap.findCell(location);
				if (cell == null) {
					cell = new LocationCell(location);
					cellMap.addCell(cell);
				} else {
					cell.addLocation(location);
				}
			} else {
				if (!cell.contains(location)) {
					// try to find cell near to this new location
					LocationCell existing = cellMap.findCell(location);
					if (existing != null) {
						cell = existing.activate();
						cell.addLocation(location);
					}
					// create a new cell
					else {
						cell = new LocationCell(location);
						cellMap.addCell(cell);
					}
				} else {
					cell.addLocation(location);
				}
			}
			
			moveResult = itemProvider.moveToNext();
		}
		
		// try to get location cell with max locations
		Location result = null;
		// With fewer than 10 in the map no home is returned, and every item is then treated as
		// near home.
		if (cellMap.getCount() >= 10) {
			cell = cellMap.getLargestCell();
			if (cell != null) {
				Location center = cell.getCenter();
				ArrayList<Location> locations = cell.getLocations();
				if (locations != null) {
					// run through locations and find one closest to the center of the cell
					double h = Double.MAX_VALUE;
					double minLat = center.getLatitude();
					double minLong = center.getLongitude();
					for (Location location : locations) {
						// calculate distance from center of cell
						double l = location.getLatitude();
						double g = location.getLongitude();
						double dl = Location.latitudeDistance(l, minLat);
						double dg = Location.longitudeDistance(g, minLong, l, minLat);
						double distance = Math.sqrt(dg * dg + dl * dl);
						if (h > distance) {
							h = distance;
							result = location;
						}
					}
					
					// some information may have been dropped (city, region, placename), copy it over
					// from result obtained
					if (result != null) {
						center.setCity(result.getCity());
						center.setCountry(result.getCountry());
						center.setPlacename(result.getPlacename());
						center.setRegion(result.getRegion());
					}
				}

				// save value in story builder
				storyBuilder.setHomeLocation(center);
				result = center;
			}
		}
		
		return result;
	}
	
	@Override
	public List<Story> buildStories(final StoryBuilder storyBuilder) {
		
		// final list contains stories discovered
		final List<Story> finalList = new ArrayList<Story>();
		
		// this list is used to keep track of events during trips that are not yet added to final list
		// they are added when the active trip is finalized and large enough
		final List<Story> missedEventList = new ArrayList<Story>();
		
		final int minItemsInTripOrigin = storyBuilder.getMinMediaItemsPerStory();
		// Larger threshold used for stories far from home. For example, min 3 gives 7.
		final int minItemsInTripOriginHome = (minItemsInTripOrigin * 2) + 1;
		final int maxItemsInAway = storyBuilder.getMaxMediaItemsPerStory();
		// Size cap for away events, 60% of the per-story maximum. For example, 50 gives 30.
		final int maxItemsInHome = (int) (maxItemsInAway * 0.6f);
		// When the away cap is not above the minimum, a far-from-home item that ends an event does
		// not start a new one, and no event is current.
		final boolean groupAwayEvents = maxItemsInHome > minItemsInTripOrigin;
		
		RtLog2.debug(
				TAG,
				"Starting REALTIMES GROUPING! Version: 5.1.3 Important thresholds - minItemsInTripOrHomeEvent: "
						+ minItemsInTripOrigin + " minItemsInAwayFromHomeEvent: "
						+ minItemsInTripOriginHome + " maxItemsInTripOrHomeEvent: "
						+ maxItemsInAway);
		
		// find offset of local time zone
		StoryTitles.zoneOffset = StoryTitles.calendar.get(Calendar.ZONE_OFFSET);
		
		// get home location from existing media items
		// this algorithm will try to find the most frequently occurring locations in the media items
		Location homeLocation = storyBuilder.doesUseHomeLocation() ? storyBuilder.getHomeLocation() : findHomeLocation(storyBuilder);
		if (homeLocation != null) {
			RtLog2.debug(TAG, homeLocation.toString());
		}
		
		// get the application context
		Context context = storyBuilder.getContext();

		// get the media items through a buffered provider
		BufferedMediaItemProvider bufferedProvider = new BufferedMediaItemProvider(storyBuilder.getMediaItemProvider());
		boolean mediaItemsAvailable = bufferedProvider.moveToFirst();
		
		// no event or trip yet
		Story currentEvent = null;
		Story awayTrip = null;

		while (mediaItemsAvailable) {
			MediaItem currentItem = bufferedProvider.getMediaItem();
			if (currentItem != null) {
				// no date
				Date currentDate = currentItem.getCreationDate();
				if (currentDate == null) {
					RtLog2.warn(TAG, "Ignoring the MediaItem , since there was no creation date specified ");
					mediaItemsAvailable = bufferedProvider.moveToNext();
					continue;
				}
				
				// decide whether this item belongs to the current event
				boolean farFromHome = isFarFrom(currentItem.getLocation(), homeLocation);
				boolean groupItem = false;
				// set by the join rules when the item was joined outside the event timeframe
				boolean[] outsideEventTimeframe = new boolean[1];
				
				if (currentEvent != null) {
					Date lastDate = null;
					MediaItem lastItem = currentEvent.getLastItem();
					if (lastItem != null) {
						lastDate = lastItem.getCreationDate();
					}

					// check for near time, this is normally the temporal duration between a cluster of images
					if (StoryJoinRules.isNearStory(currentEvent, currentItem)) {
						// use duration only if outside home
						int duration = new DateRange2(lastDate, currentDate).durationInHours();
						// Without a home, or away from it, items up to 48 hours apart join; at
						// home they must fall on the same local day.
						if (homeLocation == null || farFromHome) {
							groupItem = duration <= 48;
						} else {
							groupItem = isSameDay(currentDate, lastDate);
						}
					} else {
						groupItem  = StoryJoinRules.canJoinStoryWindow(currentEvent, bufferedProvider, outsideEventTimeframe);
						if (groupItem) {
							groupItem = isSameDay(currentDate, lastDate);
						}
					}
				}

				// add the item to the current event
				if (groupItem) {
					currentEvent.addMediaItem(currentItem);
					// Items joined outside the event timeframe do not add to the event's
					// locations.
					if (!outsideEventTimeframe[0]) {
						currentEvent.addItemToLocation(currentItem);
					}
				}
				
				// end uncategorized group
				if (!groupItem || (currentEvent != null && currentEvent.getCount() >= ((currentEvent.getStoryType() == awayEventType) ? maxItemsInHome : maxItemsInAway))) {
					if (currentEvent != null) {
						RtLog2.debug(TAG, "Group item is false, Cluster size is: " + currentEvent.getCount());
					}
					
					if (shouldAddStory(currentEvent, homeLocation, minItemsInTripOrigin, minItemsInTripOriginHome)) {
						RtLog2.debug(TAG, "Should add event is true");
						
						// generate a title and add it
						final Story story = StoryTitles.generateTitle(currentEvent, homeLocation, context, storyBuilder);
						// While a trip is active, finished events are held back and are added only
						// if the trip is flushed when it closes.
						if (awayTrip != null) {
							// add it to the possible list of events so that it is added
							// when the active trip is finalized
							RtLog2.debug(TAG, "Added group to possible list of events since trip is active!");
							missedEventList.add(story);
						} else {
							finalList.add(story);
							RtLog2.debug(TAG, "Added group to final list and notified story builder!");
							notifyStoryCreated(storyBuilder, story);
						}
					}
					
					// start a new group
					// the event is an away event if it is far from home, or if it has no location
					// and is not near the home location cluster
					StoryType storyType = farFromHome || (currentItem.getLocation() == null && !StoryJoinRules.isNearLocationCluster(bufferedProvider, homeLocation)) ? awayEventType : homeEventType;
					if (!groupItem && (!farFromHome || (farFromHome && groupAwayEvents))) {
						currentEvent = StoryTitles.createStory(currentItem, storyType);
					} else {
						currentEvent = null;
					}
				}
				
				// does the active away trip become full
				if (awayTrip != null && awayTrip.getCount() > maxItemsInAway) {
					// A trip that grew past maxItemsInAway is closed here only while the current
					// event holds at most one item, so an event in progress is not split across
					// two trips.
					boolean removeActiveGroupFromTrip = currentEvent == null || currentEvent.getCount() <= 1;
					if (removeActiveGroupFromTrip) {
						RtLog2.debug(TAG, "Ending current trip because of max items!");

						if (awayTrip.getCount() >= minItemsInTripOrigin) {
							RtLog2.debug(TAG, "Added trip: " + awayTrip.getTitle());
							final Story story = StoryTitles.generateTitle(awayTrip, homeLocation, context, storyBuilder);
							finalList.add(story);
							notifyStoryCreated(storyBuilder, awayTrip);
						}

						// we check missed events, if trip size is now bigger than the minimum threshold, then all missed events in
						// this trip have a chance of being added to final list
						if (shouldFlushPending(awayTrip, missedEventList, minItemsInTripOriginHome)) {
							RtLog2.debug(TAG, "Adding " + missedEventList.size() + " events during trip");
							notifyStoriesCreated(storyBuilder, missedEventList);
							finalList.addAll(missedEventList);
						}
						
						missedEventList.clear();
						awayTrip = null;
					}
				}
				
				// trip management block
				// first check if the trip is not started and current event is 'far from home'
				if (awayTrip == null) {
					// Items joined outside the event timeframe never start a trip. A new trip
					// copies the current event so that event's items count toward it.
					if (farFromHome && !outsideEventTimeframe[0]) {
						// start a trip, make sure it accounts the event before it too
						awayTrip = (currentEvent == null || currentEvent.getCount() <= 0) ?
								StoryTitles.createStory(currentItem, tripEventType) :
									StoryTitles.copyStoryAs(currentEvent, tripEventType);
					}
				} else {
					// trip is active, do we need to keep it active?
					Date lastDate = null;
					MediaItem lastItem = awayTrip.getLastItem();
					if (lastItem != null) {
						lastDate = lastItem.getCreationDate();
					}

					int duration = new DateRange2(lastDate, currentDate).durationInHours();
					// The trip stays open for far items, for items joined outside the timeframe,
					// and for items without a geolocation, but items without one stay open only
					// within 96 hours of the trip's last item.
					boolean keepTrip = (outsideEventTimeframe[0] || farFromHome || !currentItem.hasGeoLocation())
							&& (currentItem.hasGeoLocation() || duration <= 96);
					
					if (keepTrip) {
						// is current item inside the trip
						Location tripLocation = awayTrip.getLocations().getMainLocation();
						Location itemLocation = currentItem.getLocation();
						boolean addItemToTrip = duration <= 96
								|| outsideEventTimeframe[0]
								|| (itemLocation != null && itemLocation.isWithinRadius(tripLocation, 60.0));
						if (addItemToTrip) {
							awayTrip.addMediaItem(currentItem);
							awayTrip.addItemToLocation(currentItem);
						}
						
						// close the trip and start a new one, either from the current event or from this item
						if (!addItemToTrip || awayTrip.getCount() >= maxItemsInAway) {
							// we close the active trip
							RtLog2.debug(TAG, "Ending trip, size is: " + awayTrip.getCount());
							boolean removeActiveGroupFromTrip = false;
							if (awayTrip.getCount() >= minItemsInTripOrigin) {
								// before we add make sure the current event is not part of this trip
								if (currentEvent != null && currentEvent.getCount() > 1) {
									removeActiveGroupFromTrip = true;

									RtLog2.debug(TAG,
											"Current event straddles end of trip, removing "
													+ currentEvent.getCount()
													+ " items from trip!");
									
									Iterator<MediaItem> iterateItems = currentEvent.getItems().iterator();
									while (iterateItems.hasNext()) {
										awayTrip.removeMediaItem(iterateItems.next());
									}
								}

								RtLog2.debug(TAG, "Adding trip with " + awayTrip.getCount() + " items");
								final Story story = StoryTitles.generateTitle(awayTrip, homeLocation, context, storyBuilder);
								finalList.add(story);
								notifyStoryCreated(storyBuilder, awayTrip);
								
								// we check missed events, if at least one trip is larger than threshold
								// those that happened in this trip are added to final list
								if (shouldFlushPending(awayTrip, missedEventList, minItemsInTripOriginHome)) {
									RtLog2.debug(TAG, "Adding " + missedEventList.size() + " events during trip");
									notifyStoriesCreated(storyBuilder, missedEventList);
									finalList.addAll(missedEventList);
								}

								// Pending events are cleared once the trip is added, whether or
								// not they were flushed.
								missedEventList.clear();
							}
							
							if (removeActiveGroupFromTrip) {
								awayTrip = StoryTitles.copyStoryAs(currentEvent, tripEventType);
							} else {
								awayTrip = StoryTitles.createStory(currentItem, tripEventType);
							}
						}
					} else {
						// the trip is over
						RtLog2.debug(TAG, "Ending trip, size is: " + awayTrip.getCount());
						if (awayTrip.getCount() >= minItemsInTripOrigin) {
							// before we add make sure the current event is not part of this trip
							if (currentEvent != null && currentEvent.getCount() > 1) {
								RtLog2.debug(TAG,
										"Current event straddles end of trip, removing "
												+ currentEvent.getCount()
												+ " items from trip!");
								
								Iterator<MediaItem> iterateItems = currentEvent.getItems().iterator();
								while (iterateItems.hasNext()) {
									awayTrip.removeMediaItem(iterateItems.next());
								}
							}

							RtLog2.debug(TAG, "Adding trip with " + awayTrip.getCount() + " items");
							final Story story = StoryTitles.generateTitle(awayTrip, homeLocation, context, storyBuilder);
							finalList.add(story);
							notifyStoryCreated(storyBuilder, awayTrip);
							
							// we check missed events, if at least one trip is larger than threshold
							// those that happened in this trip are added to final list
							if (shouldFlushPending(awayTrip, missedEventList, minItemsInTripOriginHome)) {
								RtLog2.debug(TAG, "Adding " + missedEventList.size() + " events during trip");
								notifyStoriesCreated(storyBuilder, missedEventList);
								finalList.addAll(missedEventList);
							}
						}

						// Pending events are dropped when the trip ends below the minimum size.
						missedEventList.clear();
						awayTrip = null;
					}
				}
			}
			
			mediaItemsAvailable = bufferedProvider.moveToNext();
		}
		
		// add last group if larger than minimum
		if (shouldAddStory(currentEvent, homeLocation, minItemsInTripOrigin, minItemsInTripOriginHome)) {
			// generate a title and add it
			Story story = StoryTitles.generateTitle(currentEvent, homeLocation, context, storyBuilder);

			// if last trip is active, keep it with the events of the trip
			if (awayTrip != null) {
				RtLog2.debug(TAG, "Added group to possible list of events since trip is active!");
				missedEventList.add(story);
			} else {
				RtLog2.debug(TAG, "Added group to final list and notified story builder!");
				finalList.add(story);
				notifyStoryCreated(storyBuilder, story);
			}
		}
		
		// finish last trip
		if (awayTrip != null && awayTrip.getCount() >= minItemsInTripOrigin) {
			RtLog2.debug(TAG, "Ending trip, size is: " + awayTrip.getCount());
			
			RtLog2.debug(TAG, "Adding trip with " + awayTrip.getCount() + " items");
			final Story story = StoryTitles.generateTitle(awayTrip, homeLocation, context, storyBuilder);
			finalList.add(story);
			notifyStoryCreated(storyBuilder, awayTrip);

			// we check missed events, if at least one trip is larger than threshold
			// those that happened in this trip are added to final list
			if (shouldFlushPending(awayTrip, missedEventList, minItemsInTripOriginHome)) {
				RtLog2.debug(TAG, "Adding " + missedEventList.size() + " events during trip");
				notifyStoriesCreated(storyBuilder, missedEventList);
				finalList.addAll(missedEventList);
			}
			
			missedEventList.clear();
		}
		
		return finalList;
	}
}
