// Stand-in for MiSnap (Mitek's check capture SDK, not served): the kind of document a capture is for.
package com.miteksystems.misnap.params

class DocType(val name: String)
