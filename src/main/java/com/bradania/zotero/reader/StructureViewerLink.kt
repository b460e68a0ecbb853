package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * Where a structure opens for a closer look — the RCSB 3D viewer for
 * PDB, EMBL-EBI for AlphaFold models, EMDB for density maps, PubChem's
 * 3D-conformer section for a compound.
 */
object StructureViewerLink {
    /** [id] is the entity's own identifier (PDB code, UniProt accession,
     *  EMDB accession). */
    fun url(kind: StructureMention.Kind, id: String): String = when (kind) {
        // The when has no else branch, so a new Kind won't compile until it gets a URL here. The
        // id goes into the path as given, neither encoded nor case-normalised.
        StructureMention.Kind.PDB -> "https://www.rcsb.org/3d-view/$id"
        StructureMention.Kind.EMDB -> "https://www.ebi.ac.uk/emdb/$id"
        StructureMention.Kind.ALPHAFOLD -> "https://alphafold.ebi.ac.uk/entry/$id"
    }

    /** A compound. PubChem's `#section=3D-Conformer` anchor jumps straight
     *  to the 3D-structure panel. */
    fun pubchem(cid: Long): String =
        "https://pubchem.ncbi.nlm.nih.gov/compound/$cid#section=3D-Conformer"
}
