/*
 * Copies invoice data from the draft query results into the model classes of the matching
 * non-draft invoice queries, so draft and non-draft invoices can go through the same code. Each
 * function rebuilds the optional member and team, the organization, and the line items field by
 * field, then passes everything positionally to the target constructor. The detail version also
 * copies the tax and transaction summaries and the notes. A member with no user fragment throws
 * instead of being dropped.
 */
package prilatia.net.optixapp.activities.invoicing

import prilatia.net.optixapp.InvoiceDetailDraftQuery
import prilatia.net.optixapp.InvoiceDetailQuery
import prilatia.net.optixapp.InvoiceDraftQuery
import prilatia.net.optixapp.InvoiceQuery
import prilatia.net.optixapp.fragment.MemberFragment
import prilatia.net.optixapp.fragment.OrganizationFragment
import prilatia.net.optixapp.fragment.UserFragment

/**
 * Maps one InvoiceDraftQuery.InvoiceDraft to an InvoiceQuery.Data1 by building new objects, not by
 * casting.
 */
fun convertDraftToInvoice(memberDraft: InvoiceDraftQuery.InvoiceDraft): InvoiceQuery.Data1 {
    val member: InvoiceQuery.Member? =
        if (memberDraft.member() == null) null
        else {
            // A member that is present but has no user fragment throws NullPointerException, so no
            // member is ever built without a user. A draft with no member gives a null member.
            val userFragment = memberDraft.member()?.user()?.fragments()?.userFragment() ?: throw NullPointerException()
            InvoiceQuery.Member(
                memberDraft.member()!!.__typename(),
                InvoiceQuery.User("",InvoiceQuery.User.Fragments(
                    UserFragment("", userFragment.user_id(), userFragment.name(), userFragment.surname(),
                        userFragment.fullname(), userFragment.email(), userFragment.image()))),
                InvoiceQuery.Member.Fragments(MemberFragment("",memberDraft.member()!!.fragments().memberFragment().member_id()))
            )
        }

    val team: InvoiceQuery.Team? =
        if (memberDraft.team() == null) null
        else InvoiceQuery.Team(
            memberDraft.team()!!.__typename(),
            memberDraft.team()!!.team_id(),
            memberDraft.team()!!.name()
        )

    // Only the organization id, currency and currency symbol are copied. The last two
    // OrganizationFragment fields are always null, whatever the draft holds.
    val organization = InvoiceQuery.Organization("", InvoiceQuery.Organization.Fragments(
        OrganizationFragment(memberDraft.organization().__typename(), memberDraft.organization().fragments().organizationFragment().organization_id(),
            memberDraft.organization().fragments().organizationFragment().currency(),
            memberDraft.organization().fragments().organizationFragment().currency_symbol(), null, null)
    ))

    val items : MutableList<InvoiceQuery.Item> = mutableListOf()
    // Each draft item gives one InvoiceQuery.Item, in the same order, along with its origin type.
    // A draft with no items gives an empty list.
    for (i in memberDraft.items()) {
        items.add(InvoiceQuery.Item(i.__typename(), i.item_id(), i.name(), i.description(), i.quantity(), i.price(), i.subtotal(), InvoiceQuery.Origin(i.origin().__typename(), i.origin().type())))
    }

    // Arguments are positional, so the order must match the Data1 constructor exactly. Swapping
    // two flags of the same type, such as is_due and is_paid, would still compile but give wrong
    // data.
    return InvoiceQuery.Data1(memberDraft.__typename(), memberDraft.invoice_id(), memberDraft.number(), member, team, organization, memberDraft.created_timestamp(), memberDraft.due_timestamp(),
        memberDraft.paid_timestamp(), memberDraft.is_payable(), memberDraft.is_due(), memberDraft.is_paid(), memberDraft.is_void(), memberDraft.is_overdue(), memberDraft.is_upcoming(),
        memberDraft.is_processing(), memberDraft.total(), memberDraft.subtotal(), memberDraft.tax(), memberDraft.balance(), items)
}

/**
 * Follows the same rules as convertDraftToInvoice. It also copies notes, tax summaries and
 * transaction summaries into an InvoiceDetailQuery.Invoice.
 */
fun convertDraftToInvoiceDetail(memberDraft: InvoiceDetailDraftQuery.InvoiceDraft): InvoiceDetailQuery.Invoice {
    val member: InvoiceDetailQuery.Member? =
        if (memberDraft.member() == null) null
        else {
            // Same rule as the list version: a member without a user fragment throws rather than
            // being dropped.
            val userFragment = memberDraft.member()?.user()?.fragments()?.userFragment() ?: throw NullPointerException()
            InvoiceDetailQuery.Member(
                memberDraft.member()!!.__typename(),
                InvoiceDetailQuery.User("",InvoiceDetailQuery.User.Fragments(
                    UserFragment("", userFragment.user_id(), userFragment.name(), userFragment.surname(),
                        userFragment.fullname(), userFragment.email(), userFragment.image()))),
                InvoiceDetailQuery.Member.Fragments(MemberFragment("",memberDraft.member()!!.fragments().memberFragment().member_id()))
            )
        }

    val team: InvoiceDetailQuery.Team? =
        if (memberDraft.team() == null) null
        else InvoiceDetailQuery.Team(
            memberDraft.team()!!.__typename(),
            memberDraft.team()!!.team_id(),
            memberDraft.team()!!.name()
        )

    val organization = InvoiceDetailQuery.Organization("", InvoiceDetailQuery.Organization.Fragments(
        OrganizationFragment(memberDraft.organization().__typename(), memberDraft.organization().fragments().organizationFragment().organization_id(),
            memberDraft.organization().fragments().organizationFragment().currency(),
            memberDraft.organization().fragments().organizationFragment().currency_symbol(), null, null)
    ))

    val items : MutableList<InvoiceDetailQuery.Item> = mutableListOf()
    for (i in memberDraft.items()) {
        items.add(InvoiceDetailQuery.Item(i.__typename(), i.item_id(), i.name(), i.description(), i.quantity(), i.price(), i.subtotal(), InvoiceDetailQuery.Origin(i.origin().__typename(), i.origin().type())))
    }

    // A null tax_summary becomes an empty list, so the returned invoice never holds null here. A
    // summary with two rates gives two entries, in the same order.
    val taxSummaries : MutableList<InvoiceDetailQuery.Tax_summary> = mutableListOf()
    if(memberDraft.tax_summary() != null) {
        for (t in memberDraft.tax_summary()!!) {
            taxSummaries.add(
                InvoiceDetailQuery.Tax_summary(
                    t.__typename(), t.tax_rate(), t.total_tax(), t.total_amount()
            )
            )
        }
    }

    // The same null-to-empty rule applies to transaction summaries. Each entry copies its
    // description, type and total.
    val transactionSummaries : MutableList<InvoiceDetailQuery.Transaction_summary> = mutableListOf()
    if(memberDraft.transaction_summary() != null) {
        for (t in memberDraft.transaction_summary()!!) {
            transactionSummaries.add(
                InvoiceDetailQuery.Transaction_summary(
                    t.__typename(), t.description(), t.type(), t.total()
                )
            )
        }
    }

    // Arguments are positional. Tax summaries come before notes, and items come before transaction
    // summaries, to match the Invoice constructor.
    return InvoiceDetailQuery.Invoice(memberDraft.__typename(), memberDraft.invoice_id(), memberDraft.number(), member, team, organization,
        memberDraft.created_timestamp(), memberDraft.due_timestamp(), memberDraft.paid_timestamp(), memberDraft.is_payable(), memberDraft.is_due(),
        memberDraft.is_paid(), memberDraft.is_void(), memberDraft.is_overdue(), memberDraft.is_upcoming(), memberDraft.is_processing(), memberDraft.total(),
        memberDraft.subtotal(), memberDraft.tax(), memberDraft.balance(), taxSummaries, memberDraft.notes(), items, transactionSummaries)
}
