package prilatia.net.optixapp.activities.invoicing;

import android.content.Intent;
import android.os.Bundle;

import prilatia.net.optixapp.InvoiceDetailQuery;
import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Contract between the invoice detail screen and its view model. Java, so that Kotlin callers read
 * getInvoiceType() as the property invoiceType.
 */
public interface InvoiceDetailLifecycle {

    interface View extends Lifecycle.View {
        void close();
        void showRefreshing(boolean refreshing);
        void showInvoice(InvoiceDetailQuery.Invoice invoice);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void initState(Intent intent);
        int getInvoiceType();
        void saveState(Bundle outState);
        void loadInvoice();
        void sendEmail(String email);
        void reportIssue(String notes);
    }
}
