package com.weldera.chibicar

import com.weldera.chibicar.turo.DocBlock
import com.weldera.chibicar.turo.Rental
import com.weldera.chibicar.turo.RentalPdf
import java.io.File

/** Write the report to `ChibiCar_rental_<first 8 chars of id>.pdf` in [dir]; photos are
 *  loaded through [com.weldera.chibicar.turo.TuroStore.photo]. */
internal fun renderRentalPdf(
    graph: AppGraph,
    blocks: List<DocBlock>,
    dir: File,
    rental: Rental,
): File? =
    RentalPdf.write(
        blocks,
        File(dir, "ChibiCar_rental_${rental.id.take(8)}.pdf"),
    ) { ref -> graph.turoStore.photo(ref.path) }
