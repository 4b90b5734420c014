/*
 * Shows Trip objects two at a time: setTrips pairs consecutive trips, and each pair becomes one
 * card. The card shows a summary taken from the first trip, a left and a right panel filled by
 * bindTrip, and a verdict that depends on whether each trip's notifyType is zero. bindTrip picks
 * one of three panel layouts. A non-zero notifyType shows an hour range plus at most one icon
 * chosen by that type. An active trip with no notification shows its vacancy counts. Any other
 * trip shows a dash placeholder. The panel background follows sessionType and notifyType, and
 * inactive content is faded.
 */
package com.braladex.taxi.activity;

import core.Trip;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ui.DrawableUtil;
import ui.ResourceUtils;

import com.braladex.taxi.R;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

   class PairAdapter extends BaseAdapter {
    /**
     * Rebuilt by every setTrips call.
     */
    private ArrayList<Pair<Trip, Trip>> pairs = new ArrayList<>();
    private Activity activity;

    PairAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks the attribute up in the activity's theme, following references, and uses the resolved
     * data word as a colour.
     */
    private int resolveThemeColor(int attribute) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    /**
     * Changes only the alpha of the text, hint and link colours and of compound drawables; 96,
     * used for inactive trips, is about 38 percent.
     */
    public static void setTextAlpha(TextView textView, int alpha) {
        textView.setTextColor(textView.getTextColors().withAlpha(alpha));
        textView.setHintTextColor(textView.getHintTextColors().withAlpha(alpha));
        textView.setLinkTextColor(textView.getLinkTextColors().withAlpha(alpha));
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
    }

    /**
     * Integer division leaves an odd trailing trip out: 5 trips give 2 pairs, (0,1) and (2,3), and
     * trip 4 is not shown.
     */
    public void setTrips(ArrayList<Trip> trips) {
        pairs.clear();
        for (int i = 0; i < trips.size() / 2; i++) {
            pairs.add(new Pair<>(trips.get(i * 2), trips.get(i * 2 + 1)));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Both panels use the same child ids, so every lookup is scoped to the given container rather
     * than the whole row.
     */
    private void bindTrip(Trip trip, View container) {
        TextView textCount1 = container.findViewById(R.id.trip_label_notify_count1);
        TextView textCount2 = container.findViewById(R.id.trip_label_notify_count2);
        TextView textTime = container.findViewById(R.id.trip_label_time);
        ImageView iconLeftThirdPartyOrders = container.findViewById(R.id.trip_icon_third_party_orders1);
        ImageView iconRightThirdPartyOrders = container.findViewById(R.id.trip_icon_third_party_orders2);
        ImageView iconLeftFakeNotifyIn = container.findViewById(R.id.trip_icon_fake1);
        ImageView iconStatus = container.findViewById(R.id.trip_icon_status);

        // Both counts are written on every bind, even when the branch below hides them.
        textCount1.setText(String.format("%d", trip.vacantPremiumCount));
        textCount2.setText(String.format("%d", trip.vacantVipCount));
        int alpha = trip.active ? 255 : 96;
        // For a notified trip the time reads, for example, "8:00 - 20:00" when startHour is 8 and
        // endHour is 20. The left icon shows only for notifyType 3, the right icon only for 2 and
        // the third icon only for 4, so any other non-zero type shows the time alone.
        if (trip.notifyType != 0) {
            textTime.setText(String.format("%d:00 - %d:00", trip.startHour, trip.endHour));
            textTime.setVisibility(View.VISIBLE);
            textTime.setTextColor(ResourceUtils.getThemeColor(android.R.attr.textColor));
            textCount1.setVisibility(View.GONE);
            iconLeftThirdPartyOrders.setVisibility(trip.notifyType == 3 ? View.VISIBLE : View.GONE);
            // Icons here are tinted with the trip_status_text colour at alpha/255, so an inactive
            // trip gets 96/255, about 0.38.
            iconLeftThirdPartyOrders.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_third_party_orders, ResourceUtils.getThemeColorWithAlpha(R.attr.trip_status_text, alpha / 255.0f)));

            textCount2.setVisibility(View.GONE);
            iconRightThirdPartyOrders.setVisibility(trip.notifyType == 2 ? View.VISIBLE : View.GONE);
            iconRightThirdPartyOrders.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_fake, ResourceUtils.getThemeColorWithAlpha(R.attr.trip_status_text, alpha / 255.0f)));

            iconLeftFakeNotifyIn.setVisibility(trip.notifyType == 4 ? View.VISIBLE : View.GONE);
            iconLeftFakeNotifyIn.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_fake_assap, ResourceUtils.getThemeColorWithAlpha(R.attr.trip_status_text, alpha / 255.0f)));
        } else if (trip.active) {
            textTime.setText("");
            textTime.setVisibility(View.GONE);
            textTime.setTextColor(ResourceUtils.getThemeColor(android.R.attr.textColor));

            textCount1.setVisibility(trip.vacantPremiumCount > 0 ? View.VISIBLE : View.GONE);
            iconLeftThirdPartyOrders.setVisibility(trip.vacantPremiumCount > 0 ? View.VISIBLE : View.GONE);
            textCount2.setVisibility(trip.vacantVipCount > 0 ? View.VISIBLE : View.GONE);
            iconRightThirdPartyOrders.setVisibility(trip.vacantVipCount > 0 ? View.VISIBLE : View.GONE);
            iconLeftFakeNotifyIn.setVisibility(View.GONE);

            // These tints use primary and on-primary theme colours at full strength, without the
            // inactive fade.
            iconLeftThirdPartyOrders.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_third_party_orders, ResourceUtils.getThemeColor(com.google.android.material.R.attr.colorPrimary)));
            iconRightThirdPartyOrders.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_fake, ResourceUtils.getThemeColor(com.google.android.material.R.attr.colorOnPrimary)));
        } else {
            textTime.setText("---");
            textTime.setTextColor(ResourceUtils.getThemeColor(android.R.attr.textColor));
            textTime.setVisibility(View.VISIBLE);
            textCount1.setVisibility(View.GONE);
            iconLeftThirdPartyOrders.setVisibility(View.GONE);
            textCount2.setVisibility(View.GONE);
            iconRightThirdPartyOrders.setVisibility(View.GONE);
            iconLeftFakeNotifyIn.setVisibility(View.GONE);
        }

        // sessionType 1 gets colorMinLevel and the arenda status icon; every other value gets
        // colorViewBackground and the own_busy icon. In both cases a non-zero notifyType overrides
        // the background with colorError.
        if (trip.sessionType == 1) {
            if (trip.notifyType == 0) {
                container.setBackgroundColor(resolveThemeColor(R.attr.colorMinLevel));
            } else {
                container.setBackgroundColor(resolveThemeColor(R.attr.colorError));
            }
            // An active trip's status icon is tinted with a theme colour, on-primary for session
            // type 1 and primary otherwise; inactive trips use colorAccent.
            if (trip.active) {
                iconStatus.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_arenda, ResourceUtils.getThemeColor(com.google.android.material.R.attr.colorOnPrimary)));
            } else {
                iconStatus.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_arenda, ResourceUtils.getThemeColor(R.attr.colorAccent)));
            }
        } else {
            if (trip.notifyType == 0) {
                container.setBackgroundColor(resolveThemeColor(R.attr.colorViewBackground));
            } else {
                container.setBackgroundColor(resolveThemeColor(R.attr.colorError));
            }
            if (trip.active) {
                iconStatus.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_own_busy, ResourceUtils.getThemeColor(com.google.android.material.R.attr.colorPrimary)));
            } else {
                iconStatus.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.trip_icon_own_busy, ResourceUtils.getThemeColor(R.attr.colorAccent)));
            }
        }

        // The fade is applied last, after textTime's colour has been reset to the full theme
        // colour, so a recycled panel does not keep the alpha from its previous bind.
        setTextAlpha(textCount2, alpha);
        setTextAlpha(textCount1, alpha);
        setTextAlpha(textTime, alpha);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its holder, so views are only looked up when a
        // row is first inflated.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.trip_pair_item, null);
            PairViewHolder viewHolder = new PairViewHolder();
            viewHolder.card = convertView.findViewById(R.id.trip_item_card);
            viewHolder.summary = convertView.findViewById(R.id.trip_label_summary);
            viewHolder.leftPanel = convertView.findViewById(R.id.trip_item_container1);
            viewHolder.rightPanel = convertView.findViewById(R.id.trip_item_container2);
            viewHolder.verdict = convertView.findViewById(R.id.trip_label_verdict);
            convertView.setTag(viewHolder);
        }
        PairViewHolder holder = (PairViewHolder) convertView.getTag();
        Pair<Trip, Trip> tripPair = pairs.get(position);

        // The summary line uses only the first trip's title and description.
        holder.summary.setText(tripPair.first.title + "\n" + tripPair.first.getDescription());

        bindTrip(tripPair.first, holder.leftPanel);
        bindTrip(tripPair.second, holder.rightPanel);

        // Verdict: both notifyTypes zero gives the own text, both non-zero gives the busy text,
        // and exactly one non-zero gives the choose text.
        if (tripPair.first.notifyType == 0 &&
                tripPair.second.notifyType == 0)
            holder.verdict.setText(R.string.trip_verdict_own);
        else if (tripPair.first.notifyType != 0 &&
                tripPair.second.notifyType != 0)
            holder.verdict.setText(R.string.trip_verdict_busy);
        else
            holder.verdict.setText(R.string.trip_verdict_choose);

        // The card stays fully opaque when either trip is active and fades to 96 only when both
        // are inactive.
        final int alpha = tripPair.first.active || tripPair.second.active ? 255 : 96;
        setTextAlpha(holder.summary, alpha);
        setTextAlpha(holder.verdict, alpha);

        if (tripPair.first.active || tripPair.second.active) {
            holder.card.setStrokeColor(activity.getColor(R.color.colorBgTrip));
        } else {
            holder.card.setStrokeColor(activity.getColor(R.color.colorBgTripPassive));
        }

        return convertView;
    }

    /**
     * Holds the row's card, text and panel views so later binds skip the findViewById calls.
     */
    static class PairViewHolder {
        MaterialCardView card;
        TextView summary;
        View leftPanel;
        View rightPanel;
        TextView verdict;
    }

}
