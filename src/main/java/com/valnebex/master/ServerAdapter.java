/*
 * RecyclerView adapter for VpnServer rows. It keeps the caller's full list plus its own filtered
 * copy, and filterServers rebuilds that copy by protocol using isSocks5Server and isV2rayServer.
 * Each bind builds a colored country, tier and protocol label, a ping label colored by range, a
 * Glide-loaded flag and fitted text sizes. Ping changes come in through updateServerPing, which
 * refreshes one row when it finds a match and the whole list otherwise. Row clicks reach the
 * listener through onServerRowClick.
 */
package com.valnebex.master;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    /**
     * SOCKS5 leaves out servers that also carry a V2Ray config, while V2RAY keeps every server
     * that has one.
     */
    public enum ServerFilterType {
        ALL,        // نمایش همه سرورها
        SOCKS5,     // فقط سرورهای SOCKS5
        V2RAY
    }

    /**
     * The constructor takes this from the listener, so the listener must also be a Context or the
     * cast throws.
     */
    private final Context context;
    /**
     * Holds the caller's list itself. filterServers reads it again on each call, so the caller's
     * later changes show up at the next filter.
     */
    private final List<VpnServer> allServerList;
    /**
     * The adapter's own list, which every position in this class indexes. filterServers empties it
     * and fills it again.
     */
    private List<VpnServer> filteredServerList;
    private final OnServerClickListener listener;
    private ServerFilterType currentFilter = ServerFilterType.ALL;
    /**
     * Highest position animated so far. A row slides in only the first time a higher position is
     * bound. The value is never reset, so after filtering, rows at positions already passed do not
     * animate again.
     */
    private int lastPosition = -1;

    public interface OnServerClickListener {
        void onServerClick(VpnServer server);
    }

    /**
     * Measures the text with the view's Paint at initialSizeSp, converted to pixels with the
     * current display metrics. If the text is too wide it steps down 0.5 sp until it fits or
     * reaches minSizeSp, then applies that size. Example: starting at 16 with a minimum of 10
     * takes at most 12 steps and ends at 10 even if the text still overflows.
     */
    private void adjustTextSizeToFitSingleLine(TextView textView, float initialSizeSp, float minSizeSp, float displayDensity) {
        if (textView.getText().length() == 0) return;

        int availableWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

        // Before layout the width is 0, which is why onBindViewHolder calls this through a post.
        if (availableWidth <= 0) {
            return;
        }

        Paint textPaint = textView.getPaint();
        float currentSizeSp = initialSizeSp;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentSizeSp,
                context.getResources().getDisplayMetrics()));

        float textWidth = textPaint.measureText(textView.getText().toString());
        if (textWidth <= availableWidth) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSizeSp);
            return;
        }

        while (currentSizeSp > minSizeSp) {
            // The first pass measures again at initialSizeSp, where the text did not fit.
            textWidth = textPaint.measureText(textView.getText().toString());
            if (textWidth <= availableWidth) {
                break;
            }
            // Each step also resizes the Paint so the next measurement uses the smaller size, for
            // example 16 to 15.5 to 15.
            currentSizeSp -= 0.5f;
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSizeSp);
    }

    /**
     * Rebinds every visible row so each one reads its server's current ping again.
     */
    public void refreshPingDisplays() {
        notifyDataSetChanged();
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        ImageView serverFlag;
        TextView serverTitle;
        TextView serverCountry;
        TextView pingText;

        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);
            serverFlag = itemView.findViewById(R.id.bandwidth_icons);
            serverTitle = itemView.findViewById(R.id.server_title);
            serverCountry = itemView.findViewById(R.id.title_vpn_name);
            pingText = itemView.findViewById(R.id.ping_text);
        }
    }

    public ServerAdapter(List<VpnServer> serverList, OnServerClickListener listener) {
        // The listener doubles as the Context for inflating animations, colors and Glide.
        this.context = (Context) listener;
        this.allServerList = serverList;
        // A copy, so that clear and add in filterServers never change the caller's list.
        this.filteredServerList = new ArrayList<>(serverList); // نمایش همه سرورها در ابتدا
        this.listener = listener;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        return new ServerViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ServerViewHolder holder, int position) {
        final VpnServer server = filteredServerList.get(position); // استفاده از filteredServerList

        // انیمیشن ورود آیتم جدید
        if (position > lastPosition) {
            // Plays the slide-up animation only for positions above lastPosition, as the scroll
            // moves into new rows.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_slide_up);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        }

        holder.serverTitle.setText(server.getTitle());
        holder.serverTitle.setTextColor(ContextCompat.getColor(context, R.color.white_95_transparent));

        String country = server.getCountry();
        String premiumPart;
        int premiumColorRes;

        if (server.isPremium()) {
            premiumPart = " (Premium)";
            premiumColorRes = R.color.white_95_transparent; // رنگ سفید برای Premium
        } else {
            premiumPart = " (Free)";
            premiumColorRes = R.color.neon_green;
        }

        String fullText = country + premiumPart;
        SpannableString spannable = new SpannableString(fullText);

        // Worked example: "Germany (Free)" gets purple over 0..7 for the country and neon green
        // over 7..14 for the tier, while " (Premium)" gets white.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.purple_a3bffb)), 0, country.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, premiumColorRes)), country.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // افزودن بخش پروتکل
        String protocol = getProtocolText(server);
        // Takes the first two characters in upper case: "V2" stays "V2", "S5" stays "S5" and
        // "Unknown" becomes " (UN)".
        String protocolPartToAdd = " (" + protocol.substring(0, 2).toUpperCase() + ")";

        int protocolColorRes = R.color.purple_a3bffb; // پیش فرص برای ALL
        // The protocol stays purple under ALL. It turns white only when the filter matches the
        // server's protocol, which holds for every row a SOCKS5 or V2RAY filter keeps.
        if (currentFilter == ServerFilterType.ALL) {
            protocolColorRes = R.color.purple_a3bffb;
        } else if (currentFilter == ServerFilterType.SOCKS5 && isSocks5Server(server)) {
            protocolColorRes = R.color.white_95_transparent;
        } else if (currentFilter == ServerFilterType.V2RAY && isV2rayServer(server)) {
            protocolColorRes = R.color.white_95_transparent;
        }

        SpannableString tempSpannableWithBaseColor = spannable;
        // A SpannableString built from plain text carries no spans. The loop below copies each
        // color span from the old text to the same offsets in the longer one.
        spannable = new SpannableString(tempSpannableWithBaseColor.toString() + protocolPartToAdd); // این خط، spannable پایه را بازسازی می‌کند

        for (ForegroundColorSpan colorSpan : tempSpannableWithBaseColor.getSpans(0, tempSpannableWithBaseColor.length(), ForegroundColorSpan.class)) {
            spannable.setSpan(new ForegroundColorSpan(colorSpan.getForegroundColor()),
                    tempSpannableWithBaseColor.getSpanStart(colorSpan),
                    tempSpannableWithBaseColor.getSpanEnd(colorSpan),
                    tempSpannableWithBaseColor.getSpanFlags(colorSpan));
        }

        // The protocol color covers the appended part, from the old length to the new end.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, protocolColorRes)), tempSpannableWithBaseColor.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.serverCountry.setText(spannable);

        // Ping display logic
        long ping = server.getPing();
        String pingDisplayText = "";
        int pingColorRes;

        // Ranges: 0 to 100 ms is green, 101 to 499 is white and 500 or more is pink. Any negative
        // value, such as the unmeasured default of -1, ends with "-- ms" in purple, whatever the
        // branches in between pick.
        if (ping >= 0 && ping <= 100) {
            pingColorRes = R.color.neon_green;
            pingDisplayText = ping + " ms";
        } else if (ping > 100 && ping < 500) {
            pingColorRes = R.color.white_95_transparent;
            pingDisplayText = ping + " ms";
        } else if (ping >= 500) {
            pingColorRes = R.color.pink_de6daa;
            pingDisplayText = ping + " ms";
        } else {
            if (server.getIp() != null && !server.getIp().isEmpty() && server.getPort() > 0) {
                if (ping < -1) {
                    pingColorRes = R.color.white_70_transparent;
                } else if (ping == -1) {
                    pingColorRes = R.color.white_70_transparent;
                } else {
                    pingColorRes = R.color.white_95_transparent;
                }
            } else {
                pingColorRes = R.color.white_95_transparent;
            }
            pingDisplayText = "-- ms";
            pingColorRes = R.color.purple_a3bffb;
        }

        holder.pingText.setText(pingDisplayText);
        holder.pingText.setTextColor(ContextCompat.getColor(context, pingColorRes));

        String currentFlagUrl = server.getFlagUrl();
        // A non-empty URL is loaded by Glide with a placeholder while loading and an error
        // drawable on failure. A null or empty URL shows the default flag at once.
        if (currentFlagUrl != null && !currentFlagUrl.isEmpty()) {
            Glide.with(context)
                    .load(currentFlagUrl)
                    .placeholder(R.drawable.default_flag)
                    .error(R.drawable.error_loading_flag)
                    .into(holder.serverFlag);
        } else {
            holder.serverFlag.setImageResource(R.drawable.default_flag);
        }

        DisplayMetrics DISPLAY_METRICS = context.getResources().getDisplayMetrics();
        float density = DISPLAY_METRICS.density;
        // The minimum is 8 sp below density 2.0, otherwise 10. The maximum is 18 when the screen
        // is wider than 1080 px, otherwise 16.
        float minTextSizeSp = (density < 2.0F) ? 8F : 10F;
        float maxTextSizeSp = (DISPLAY_METRICS.widthPixels > 1080) ? 18F : 16F;

        // These sp numbers are cast to int and passed to autosize with the pixel unit, so a
        // maximum of 16 sp reaches it as 16 px, with a step of 1.
        int minTextSizePx = (int) minTextSizeSp;
        int maxTextSizePx = (int) maxTextSizeSp;
        int stepSizePx = (int) 1.0F;

        holder.serverTitle.setAutoSizeTextTypeUniformWithConfiguration(minTextSizePx, maxTextSizePx, stepSizePx, TypedValue.COMPLEX_UNIT_PX);
        holder.serverTitle.setMaxLines(1);

        holder.serverCountry.setAutoSizeTextTypeUniformWithConfiguration(minTextSizePx, maxTextSizePx, stepSizePx, TypedValue.COMPLEX_UNIT_PX);
        holder.serverCountry.setMaxLines(1);

        // Runs after layout, once getWidth is non-zero, and sets an explicit sp size for the title
        // and the country label.
        holder.itemView.post(() -> {
            adjustTextSizeToFitSingleLine(holder.serverTitle, maxTextSizeSp, minTextSizeSp, density);
            adjustTextSizeToFitSingleLine(holder.serverCountry, maxTextSizeSp, minTextSizeSp, density);
        });
        holder.itemView.setOnClickListener(new GenericClickListener(0, this, server));
    }

    /**
     * Forwards the clicked row's server to the listener given in the constructor.
     */
    static void onServerRowClick(ServerAdapter adapter, VpnServer server, View view) {
        adapter.listener.onServerClick(server);
    }

    /**
     * V2Ray wins, so a server with both a V2Ray config and SOCKS5 data counts as "V2". A server
     * with neither gives "Unknown".
     */
    private String getProtocolText(VpnServer server) {
        if (isV2rayServer(server)) { // اولویت با V2Ray
            return "V2";
        }
        if (isSocks5Server(server)) { // سپس SOCKS5
            return "S5";
        }
        return "Unknown";
    }

    @Override
    public int getItemCount() {
        return filteredServerList.size();
    }

    /**
     * True when the ip is non-empty and the port is positive, or when either credential is
     * non-empty. Example: an empty ip with username "u" still counts. VpnServer's constructor
     * turns null ip and credentials into empty strings, so these checks always get a string.
     */
    public static boolean isSocks5Server(VpnServer server) {
        boolean hasIpOrPort = server.getIp() != null && !server.getIp().isEmpty() && server.getPort() > 0;
        boolean hasCredentials = !server.getSocks5Username().isEmpty() || !server.getSocks5Password().isEmpty();
        return hasIpOrPort || hasCredentials;
    }
    public static boolean isV2rayServer(VpnServer server) {
        return server.getV2rayConfig() != null && !server.getV2rayConfig().isEmpty();
    }

    public void filterServers(ServerFilterType filterType) {
        // The filter is stored before rebinding, so the protocol colors in onBindViewHolder match
        // the new list.
        this.currentFilter = filterType;
        filteredServerList.clear();

        for (VpnServer server : allServerList) {
            boolean isSocks5 = isSocks5Server(server);
            boolean isV2ray = isV2rayServer(server);

            switch (filterType) {
                case ALL:
                    filteredServerList.add(server);
                    break;
                case SOCKS5:
                    if (isSocks5 && !isV2ray) {
                        filteredServerList.add(server);
                    }
                    break;
                case V2RAY:
                    if (isV2ray) {
                        filteredServerList.add(server);
                    }
                    break;
            }
        }
        notifyDataSetChanged(); // برای رفرش RecyclerView با لیست جدید
    }

    /**
     * به‌روزرسانی پینگ یک سرور خاص و ریفرش کردن آیتم مربوطه در RecyclerView.
     * @param serverToUpdate سروری که پینگ آن تغییر کرده است.
     */
    public void updateServerPing(VpnServer serverToUpdate) {
        int indexToUpdate = -1;
        // حلقه روی فیلد filteredServerList در کلاس ServerAdapter شما
        for (int i = 0; i < filteredServerList.size(); i++) {
            if (filteredServerList.get(i) == serverToUpdate || (filteredServerList.get(i).getTitle() != null && filteredServerList.get(i).getTitle().equals(serverToUpdate.getTitle()))) { // اضافه کردن مقایسه عنوان برای جلوگیری از NullPointerException
                indexToUpdate = i;
                break;
            }
        }

        if (indexToUpdate != -1) {
            notifyItemChanged(indexToUpdate);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by title only, so every listed server needs a non-null title. Otherwise it behaves
     * like updateServerPing.
     */
    public void updateServerPingLegacy(VpnServer serverToUpdate) {
        int indexToUpdate = -1;
        for (int i = 0; i < filteredServerList.size(); i++) { // استفاده از filteredServerList
            if (filteredServerList.get(i).getTitle().equals(serverToUpdate.getTitle())) { // مقایسه بر اساس عنوان
                indexToUpdate = i;
                break;
            }
        }

        if (indexToUpdate != -1) {
            notifyItemChanged(indexToUpdate);
        } else {
            notifyDataSetChanged();
        }
    }

    public ServerFilterType getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list through it.
     */
    public List<VpnServer> getFilteredServers() {
        return new ArrayList<>(filteredServerList);
    }
}
