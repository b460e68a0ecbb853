/*
 * Runs the native core against bundled fixtures and returns one status line. It first merges two
 * fixture documents and compares the result with the expected merged bytes. It then walks every
 * case in each neutral fixture file, either loading a document or merging two, and compares the
 * output with the expected string. The first mismatch ends the run with its message.
 */
package com.bradania.zotero.core

import org.json.JSONObject

/**
 * Checks that the native core reproduces the ink wire fixtures byte for byte:
 * the merge fixture, then every case in the [INK_NEUTRAL] fixture files.
 */
object WireSelfTest {
    val INK_NEUTRAL = listOf(
        "ink-neutral-roundtrip-basis.json",
        "ink-neutral-double-format.json",
    )

    /** The pass summary. */
    const val PASS = "Swift core: wire self-test PASS (byte-identical to iOS)"

    /**
     * The asset function maps a fixture name to its bytes. Anything it or the native calls throw
     * becomes the "load failed" message through getOrElse.
     */
    fun run(asset: (String) -> ByteArray): String {
        return runCatching {
            val merged = BradaniaCore.mergeInk(asset("ink-merge-a.json"), asset("ink-merge-b.json"))
            // contentEquals compares the arrays element by element rather than by reference.
            if (!merged.contentEquals(asset("ink-merge-merged.json"))) {
                return "Swift core: wire self-test FAIL — merged bytes differ from fixture"
            }
            for (file in INK_NEUTRAL) {
                val cases = JSONObject(String(asset(file))).getJSONArray("cases")
                for (i in 0 until cases.length()) {
                    val case = cases.getJSONObject(i)
                    val input = case.getJSONObject("input")
                    val expect = case.getJSONObject("expect")
                    // A case with neither "document" nor "a" hits continue and is skipped, so it
                    // can never fail.
                    val (result, want) = when {
                        input.has("document") -> {
                            val document = input.getString("document").toByteArray()
                            BradaniaCore.inkLoad(document) to expect.getString("reencoded")
                        }
                        input.has("a") -> {
                            val a = input.getString("a").toByteArray()
                            val b = input.getString("b").toByteArray()
                            BradaniaCore.mergeInk(a, b) to expect.getString("merged")
                        }
                        else -> continue
                    }
                    // A null result from the core never equals the expected string, so it fails
                    // the case.
                    if (result?.let(::String) != want) {
                        return "Swift core: wire self-test FAIL — $file › ${case.getString("name")} differs from fixture"
                    }
                }
            }
            PASS
        }.getOrElse { "Swift core: load failed — ${it.message}" }
    }
}
