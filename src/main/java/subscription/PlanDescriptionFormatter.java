/*
 * Turns a plan into display text by filling the ${PRICE}, ${CURRENCY}, ${PERIOD} and
 * ${DESCRIPTION} placeholders of the plan_description_string template. It implements the RxJava
 * Function, so apply can be passed straight to map.
 */
package subscription;

import app.localization.MessageResolver;

import com.gallavio.subscription.model.Plan;

import io.reactivex.rxjava3.functions.Function;

import java.text.DecimalFormat;
import java.text.Format;

public class PlanDescriptionFormatter implements Function<Plan, String> {

  private PlanDescriptionFormatter(MessageResolver stringProvider) {
    this.stringProvider = stringProvider;
  }

  private final MessageResolver stringProvider;

  private String formatDescription(Plan plan) {
    // Up to two decimals with no trailing zeros: 9.5 gives "9.5", 10.0 gives "10", and 3.456 gives
    // "3.46".
    Format decimalFormat = new DecimalFormat("####0.##");
    // Each replace swaps every occurrence literally; a null description fills its placeholder with
    // an empty string.
    return stringProvider.getString("plan_description_string")
        .replace("${PRICE}", decimalFormat.format(plan.getPrice()))
        .replace("${CURRENCY}", plan.getCurrency())
        .replace("${PERIOD}", plan.getPeriod())
        .replace("${DESCRIPTION}", plan.getDescription() != null ? plan.getDescription() : "");
  }

  public static PlanDescriptionFormatter create(MessageResolver stringProvider) {
    return new PlanDescriptionFormatter(stringProvider);
  }

  @Override
  public String apply(Plan plan) {
    return formatDescription(plan);
  }
}
