/*
 * Keeps the sections of one track on the timeline and answers time queries about them. addSection
 * rejects any section whose target range overlaps one already held. It also raises the stored
 * duration to the latest target end. All lookups scan the list in insertion order. sectionAt finds
 * a covering section. nextBoundary and previousBoundary find the nearest section start or end at
 * or after, or at or before, a time.
 */
package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackSequence {
	private int duration;
	/**
	 * getSections returns this list itself, so sections added through it skip the overlap check
	 * and the duration update.
	 */
	private List<TrackSection> sections = new ArrayList<TrackSection>();

	protected TrackSequence() {
		super();
	}

	public int nextBoundary(long time) {

		// With sections 0-1000 and 1000-2000, time 500 gives 1000, and time 1000 also gives 1000
		// because the test is >=. If nothing lies at or after the time, including on an empty
		// track, Integer.MAX_VALUE is returned.
		int boundary = Integer.MAX_VALUE;

		for (TrackSection section: sections) {
			if ((section.getTargetStart() >= time) && (section.getTargetStart() < boundary)) {
				boundary = section.getTargetStart();
			}
			if ((section.getTargetEnd() >= time) && (section.getTargetEnd() < boundary)) {
				boundary = section.getTargetEnd();
			}
		}
		return boundary;
	}

	public List<TrackSection> getSections() {
		return sections;
	}

	/**
	 * This overrides the computed value. A later addSection raises it again only if the new target
	 * end is larger.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Ranges are treated as half-open, so touching sections are accepted. For example, 0-1000 and
	 * then 1000-2000 are both added. A start or end falling inside an existing section, or a range
	 * enclosing one, throws.
	 */
	public void addSection(TrackSection trackSection) {
		for (TrackSection section: sections) {
			if (((trackSection.getTargetStart() >= section.getTargetStart()) && (trackSection.getTargetStart() < section.getTargetEnd())) ||
				((trackSection.getTargetEnd() > section.getTargetStart()) && (trackSection.getTargetEnd() <= section.getTargetEnd())) ||
				((trackSection.getTargetStart() < section.getTargetStart()) && (trackSection.getTargetEnd() > section.getTargetEnd()))) {
				throw new RuntimeException("Cannot add track section which intersects with already existing track section!");
			}
		}

		sections.add(trackSection);

		// Duration only grows to the largest target end seen. Nothing here lowers it.
		if (duration < trackSection.getTargetEnd()) {
			duration = trackSection.getTargetEnd();
		}
	}

	public void addSections(List<? extends TrackSection> trackSections) {
		for (TrackSection trackSection: trackSections) {
			addSection(trackSection);
		}
	}

	public int getDuration() {
		return duration;
	}

	public int previousBoundary(long time) {

		// -1 is returned when nothing starts or ends at or before the time. With 0-1000 and
		// 1000-2000, time 1500 gives 1000.
		int boundary = -1;

		for (TrackSection section: sections) {
			if ((section.getTargetStart() <= time) && (section.getTargetStart() > boundary)) {
				boundary = section.getTargetStart();
			}
			if ((section.getTargetEnd() <= time) && (section.getTargetEnd() > boundary)) {
				boundary = section.getTargetEnd();
			}
		}
		return boundary;
	}

	public TrackSection sectionAt(long time) {
		for (TrackSection section: sections) {
			// Both ends are inclusive, so at a shared boundary such as 1000, the section added
			// first is returned.
			if ((time >= section.getTargetStart()) && (time <= section.getTargetEnd())) {
				return section;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (TrackSection section: getSections()) {
			sb.append(section.toString() + "\n");
		}

		return sb.toString();
	}
}
