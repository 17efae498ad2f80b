/*
 * Carries the data for a promoted-plan screen: a load status, the plan, title, description,
 * visible features and a promoted flag. The no-argument constructor leaves every field null or
 * false so callers can set only a status such as LOADING or ERROR through setters; the
 * three-argument constructor fills a RETRIEVED update from a plan. promoted has no setter, so only
 * that constructor can set it to true.
 */
package com.gallavio.client.controller;

import com.gallavio.subscription.model.Plan;
import com.gallavio.util.StringUtil;

import java.util.List;

public class PromotedPlanScreenUpdate {

	private String title;
	private Plan plan;
	private List<VisibleFeature> features;
	private String description;

	private Status status;
	private boolean promoted;

	public PromotedPlanScreenUpdate() {}

	public String getDescription() {
		return description;
	}

	public Plan getPlan() {
		return plan;
	}

	public Status getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public List<VisibleFeature> getFeatures() {
		return features;
	}

	public boolean isPromoted() {
		return promoted;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPlan(Plan plan) {
		this.plan = plan;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFeatures(List<VisibleFeature> features) {
		this.features = features;
	}

	public enum Status { NO_CONNECTION, LOADING, RETRIEVED, ERROR }

	/**
	 * A feature row with title, subtitle and an icon fixed at construction.
	 */
	public static class VisibleFeature {

		private String title;
		private String subtitle;
		private final Icon icon;
		public enum Icon {
			UNLIMITED_STORAGE,
			LIMITED_STORAGE,
			EDIT_PICTURES,
			FACES,
			MONTAGES,
			BACKUP,
			TAGGING,
			TRANSCODING,
			ANTIVIRUS,
			SECURELINK,
			VIEWANDEDIT,
			PDFVIEWER,
			VERSIONING,
			DESKTOP,
			COLLAGE,
			SCANNER,
			UNDEFINED
		}

		public VisibleFeature(String title, String subtitle, Icon icon) {
			this.title = title;
			this.subtitle = subtitle;
			this.icon = icon;
		}

		public Icon getIcon() {
			return icon;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public boolean equals(Object obj) {
			// Identity first; otherwise two features are equal when title and subtitle match, and
			// the icon is not compared.
			if (super.equals(obj)) {
				return true;
			} else if (obj instanceof VisibleFeature) {
				VisibleFeature other = (VisibleFeature) obj;
				return StringUtil.equal(getSubtitle(), other.getSubtitle())
						&& StringUtil.equal(getTitle(), other.getTitle());
			} else {
				return false;
			}
		}
	}

	public PromotedPlanScreenUpdate(Plan plan, List<VisibleFeature> features, boolean promoted) {
		this.setStatus(Status.RETRIEVED);
		this.setPlan(plan);
		// plan must be non-null, since its description and display name are read here.
		this.setDescription(plan.getDescription());
		this.setFeatures(features);
		// The title comes from the localized "promoted_plan_upgrade_title" string with each
		// "${PLAN}" placeholder replaced by the plan's display name.
		this.setTitle(StringUtil.replaceAllOccurrences(Controller.getInstance().getStorage().getString("promoted_plan_upgrade_title"), "${PLAN}", plan.getDisplayname()));
		this.promoted = promoted;
	}
}
