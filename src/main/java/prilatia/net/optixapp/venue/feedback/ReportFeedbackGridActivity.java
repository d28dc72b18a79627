/*
 * Shows a three-column grid of the issue types in Issue.ALL_ISSUES, so the user can pick what to
 * report for a workspace. start() puts the workspace id into the intent, and onCreate reads it
 * into selectedWsId. Tapping a tile passes its grid position and that id to the report screen
 * under REQUEST_CODE_REPORT_ISSUE. When that screen returns RESULT_OK, this one finishes, and the
 * help text opens a FAQ page instead.
 */
package prilatia.net.optixapp.venue.feedback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.OptixViewUtils;

public class ReportFeedbackGridActivity extends GenericActivity {

    static final int REQUEST_CODE_REPORT_ISSUE = 2;
    static final int NUMBER_OF_COLUMNS = 3;
    static final long ZENDESK_FAQ_ARTICLE_NUMBER = 115010087767L;

    /**
     * This holds the selector's default until onCreate reads the intent extra, and the click
     * handlers read it only when a tile is tapped.
     */
    int selectedWsId = WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE;
    private RecyclerView recyclerView;

    public static void start(Context context, int wsId) {
        Intent i = new Intent(context, ReportFeedbackGridActivity.class);
        i.putExtra("workspace_id", wsId);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_grid);
        setupDefaultToolbar("Report an issue");

        recyclerView = findViewById(R.id.gridView);
        setupRecycler();

        // Reading the extra after the adapter is set up is fine, because the field is read only at
        // click time.
        selectedWsId = getIntent().getIntExtra("workspace_id", WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE);

        findViewById(R.id.helpTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFAQ();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the report flow closes this grid, while cancelled results
        // and other request codes go to the superclass.
        if (REQUEST_CODE_REPORT_ISSUE == requestCode && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupRecycler() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, NUMBER_OF_COLUMNS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridViewSpacingItemDecorator(AppUtil.dpToPixel(4f), NUMBER_OF_COLUMNS));
        // The grid's size doesn't depend on its contents, because the item count comes from the
        // fixed ALL_ISSUES list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new IssueAdapter());
    }

    private final class IssueAdapter extends RecyclerView.Adapter<IssueViewHolder> {

        private final LayoutInflater inflater;

        IssueAdapter() {
            inflater = LayoutInflater.from(ReportFeedbackGridActivity.this);
        }

        @Override
        public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IssueViewHolder(inflater.inflate(R.layout.grid_item_issue, parent, false));
        }

        @Override
        public void onBindViewHolder(IssueViewHolder holder, int position) {
            // The position indexes the same ALL_ISSUES list whose size getItemCount reports, so
            // the tiles follow that list's order.
            final Issue issue = Issue.ALL_ISSUES.get(position);
            Drawable drawable = ContextCompat.getDrawable(ReportFeedbackGridActivity.this, issue.drawableResID);
            // The icon is tinted with the issue's own colour resource before it is placed above
            // the title.
            OptixViewUtils.tintDrawable(drawable, ContextCompat.getColor(ReportFeedbackGridActivity.this, issue.colorResID));
            holder.titleTextView.setText(issue.title);
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up from the tapped view when the tap happens, rather
                    // than from the position at bind time, and it is passed on as the reported
                    // issue index.
                    int index = recyclerView.getChildAdapterPosition(v);
                    OptixNavUtils.ReportIssue.specifyReportedIssue(ReportFeedbackGridActivity.this,
                            index, selectedWsId, REQUEST_CODE_REPORT_ISSUE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return Issue.ALL_ISSUES.size();
        }
    }

    static final class IssueViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;

        IssueViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
        }
    }

    /**
     * This adds spacing around the grid tiles, based on each tile's column.
     */
    private static class GridViewSpacingItemDecorator extends RecyclerView.ItemDecoration {

        private final int space, columns;

        GridViewSpacingItemDecorator(int spaceInPx, int columns) {
            space = spaceInPx;
            this.columns = columns;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Every tile gets bottom spacing, while left and right spacing depend on the column
            // the tile sits in.
            outRect.bottom = space;
            int index = parent.getChildAdapterPosition(view);
            // With 3 columns, index 0 or 3 gets left space only, index 2 or 5 gets right space
            // only, and index 1 or 4 gets space on both sides.
            if (index % columns == 0) {
                outRect.left = space;
                outRect.right = 0;
            } else if (index % columns == columns - 1) {
                outRect.right = space;
                outRect.left = 0;
            } else {
                outRect.right = space;
                outRect.left = space;
            }
        }
    }

    private void openFAQ() {
        // This opens the FAQ address with "Report issue FAQ" as its title, and then the loading
        // screen is shown on this activity.
        OptixNavUtils.Misc.openCustomExtensions(this,
                "https://support.example/for-users/the-basics/how-do-i-report-an-issue-in-my-venue",
                "Report issue FAQ");
        showLoadingScreen();
    }
}
