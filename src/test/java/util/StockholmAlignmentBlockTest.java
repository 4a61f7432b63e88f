/*
 * Tests how StockholmAlignmentBlock parses score files. Each test writes text into a temporary
 * file, managed by the TemporaryFolder rule, and parses it. The parse helper builds one fixed
 * layout: an hg38 source line followed by whatever source lines a test passes in. The tests check
 * the pair and RNA scores, species lookup, chromosome and interval, the single-block motif check,
 * and the null result with its error message on a truncated file. Two tests also compare the
 * process's open-file count before and after parsing.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StockholmAlignmentBlockTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String text) throws IOException
	{
		File f = folder.newFile();
		Files.writeString(f.toPath(), text);
		return f;
	}

	// The number of files this process has open, as Linux lists them.
	private static int openFiles()
	{
		// Each entry under /proc/self/fd is one open descriptor, so this helper works only on
		// Linux.
		return new File("/proc/self/fd").list().length;
	}

	// A score file holding hg38 with the motif at 10..40 of a span starting at 1000, and the given source lines.
	private StockholmAlignmentBlock parse(String... sources) throws IOException
	{
		// The hg38 line's DE offsets 10..40 on a span starting at 1000 put its motif at
		// 1010..1040.
		return StockholmAlignmentBlock.constructFromScore(write("# STOCKHOLM 1.0\n#=GF AU scorer\n#=GF DE block\n\n"
				+ "#=GS hg38:chr1:+:1000-1100:1000-1100 DE 10..40 12.5\n" + String.join("\n", sources)
				+ "\n\nhg38 GGAUCC\n//\n#=GF SC pair 25.75\n#=GF SC rna -3.5\n"));
	}

	@Test
	public void parsesSourcesAndScoresAndClosesTheFile() throws IOException
	{
		// The first parse also opens the library's jar.
		parse();
		int before = openFiles();
		StockholmAlignmentBlock block = parse("#=GS mm10:chr4:-:900-1200:900-1200 DE 12..44 9.25");
		// An unchanged count shows the parse closed the file it read.
		assertEquals(before, openFiles());
		assertEquals(new BigDecimal("25.75"), block.pairScore);
		assertEquals(new BigDecimal("-3.5"), block.rnaScore);
		assertTrue(block.containsSpecies("hg38"));
		assertTrue(block.containsSpecies("mm10"));
		assertFalse(block.containsSpecies("danRer7"));
	}

	@Test
	public void nothingAfterAuLineGivesNull() throws IOException
	{
		File f = write("# STOCKHOLM 1.0\n#=GF AU scorer\n");
		int before = openFiles();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the message reach the buffer right away, and the finally block restores
		// stderr even when the assertion fails.
		System.setErr(new PrintStream(printed, true));
		try
		{
			assertNull(StockholmAlignmentBlock.constructFromScore(f));
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals(f + " malformat", printed.toString().trim());
		assertEquals(before, openFiles());
	}

	@Test
	public void looksUpSpecies() throws IOException
	{
		StockholmAlignmentBlock block = parse("#=GS danRer7:chr17:+:14302117-14302279:14302117-14302145;14302172-14302279 DE 10..40 3.5");
		assertEquals("chr17", block.getChromosome("danRer7"));
		// The span starts at 14302117, and the DE offsets 10 and 40 give 14302127 and 14302157.
		assertEquals(new ImmutablePair<BigInteger,BigInteger>(BigInteger.valueOf(14302127), BigInteger.valueOf(14302157)),
				block.getInterval("danRer7"));
	}

	@Test
	public void motifInSingleBlockTakesEndsAsInsideAndGapsAsOutside() throws IOException
	{
		// The hg38 motif lies at 1010..1040.
		StockholmAlignmentBlock block = parse("#=GS mm10:chr4:+:900-1200:900-1005;1010-1040 DE 1..2 1",
				"#=GS rn6:chr2:+:900-1200:900-1020;1030-1200 DE 1..2 1");
		// mm10's block 1010-1040 matches the motif's ends exactly and still counts as holding it.
		// rn6 leaves a gap from 1021 to 1029 inside the motif.
		assertTrue(block.motifInSingleBlock("mm10"));
		assertFalse(block.motifInSingleBlock("rn6"));
	}

	/**
	 * danRer7 is absent here, since the helper adds only hg38.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void motifInSingleBlockRejectsAbsentSpecies() throws IOException
	{
		parse().motifInSingleBlock("danRer7");
	}
}
