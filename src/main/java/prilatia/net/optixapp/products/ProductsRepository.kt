/*
 * Fetches product collections, products and purchase history, and records a sale, through GraphQL
 * over Apollo, returning each result as an RxJava Single. Each method builds its operation from
 * its arguments and turns Apollo's Rx2 observable into a Single. A map step then turns the first
 * GraphQL error, or a missing data field, into an exception, so subscribers get failures through
 * onError rather than as null values. Most operations also send the organization id, which is read
 * from venueManager on each call, and integer ids are sent as strings.
 */
package prilatia.net.optixapp.products

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Single
import retrofit2.Retrofit
import prilatia.net.optixapp.GetProductCollectionDetailQuery
import prilatia.net.optixapp.GetProductCollectionsQuery
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.GetPurchasesQuery
import prilatia.net.optixapp.SaleCreateMutation
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.venue.VenueManager

/**
 * Every operation runs on apollo. venueManager.venueId is read anew on each call, so a venue
 * change affects later requests without rebuilding this repository.
 */
class ProductsRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    private val venueManager: VenueManager,
    val apollo: ApolloClient
) {

    fun getProductCollections(locationId: Int, limit: Int, page: Int): Single<GetProductCollectionsQuery.ProductCollections> {
        val query = GetProductCollectionsQuery.builder()
            .organization_id(venueManager.venueId.toString())
            .location_id(locationId.toString())
            .limit(limit)
            .page(page)
            .build()
        // The Single takes exactly one response: an empty stream ends in NoSuchElementException
        // and more than one item in IndexOutOfBoundsException.
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
            .map {
                // Errors are checked before data, so a response carrying partial data plus errors
                // still fails, and only the first error is parsed.
                if(it.errors != null && it.errors!!.size > 0)
                    throw GraphqlException.parseError(it.errors!![0])

                // Both a null data block and a null productCollections field end in
                // IllegalStateException.
                it.data?.productCollections()?:throw IllegalStateException("Product collections error")
            })
    }

    /**
     * No organization id is sent here; the collection is selected by its id and the location only.
     */
    fun getProductCollectionDetail(collectionId: String, locationId: Int): Single<GetProductCollectionDetailQuery.ProductCollection> {
        val query = GetProductCollectionDetailQuery.builder()
            .product_collection_id(collectionId)
            .location_id(locationId.toString())
            .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
            .map {
                if(it.errors != null && it.errors!!.size > 0)
                    throw GraphqlException.parseError(it.errors!![0])

                it.data?.productCollection()?:throw IllegalStateException("Product collection error")
            })
    }

    fun getProducts(locationId: Int, name:String, limit:Int, page:Int): Single<GetProductsQuery.Products> {
        val query = GetProductsQuery.builder()
            .organization_id(venueManager.venueId.toString())
            .location_id(locationId.toString())
            .limit(limit)
            .page(page)
            .name(name)
            .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
            .map {
                if(it.errors != null && it.errors!!.size > 0)
                    throw GraphqlException.parseError(it.errors!![0])

                it.data?.products()?:throw IllegalStateException("Products error")
            })
    }

    fun buyProduct(locationId: Int, productId: String, accountId: String, quantity: Int, notes: String): Single<SaleCreateMutation.SaleCreate> {
        val mutation = SaleCreateMutation.builder()
            .organization_id(venueManager.venueId.toString())
            .location_id(locationId.toString())
            .account_id(accountId)
            .product_id(productId)
            .quantity(quantity)
            .notes(notes)
            .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.mutate(mutation))
            .map {
                if(it.errors != null && it.errors!!.size > 0)
                    throw GraphqlException.parseError(it.errors!![0])

                it.data?.saleCreate()?:throw IllegalStateException("Sales error")
            })
    }

    /**
     * Purchases are scoped to the organization only, with no location, and page comes before
     * limit, unlike the other paged methods.
     */
    fun getPurchases(page: Int, limit: Int): Single<GetPurchasesQuery.ProductSales> {
        val query = GetPurchasesQuery.builder()
            .organization_id(venueManager.venueId.toString())
            .page(page)
            .limit(limit)
            .build()
        return Single.fromObservable(Rx2Apollo.from(apollo.query(query))
            .map {
                if(it.errors != null && it.errors!!.size > 0)
                    throw GraphqlException.parseError(it.errors!![0])

                it.data?.productSales()?:throw IllegalStateException("Get purchases error")
            })
    }
}
