package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class StockholmAlignmentBlock {
	
	private Map<String,Source> sources;
	private Map<String,Pair<BigInteger,BigInteger>> intervals;
	private Map<String,BigDecimal> scores;
	public BigDecimal pairScore, rnaScore;
	
	public StockholmAlignmentBlock()
	{
		sources = new HashMap<String,Source>();
		intervals = new HashMap<String,Pair<BigInteger,BigInteger>>();
		scores = new HashMap<String,BigDecimal>();
	}
	/**
	 * Parses a Stockholm file: skips to the "#=GF AU" line, then past the next blank line, reads
	 * source lines up to the following blank line, then reads two score lines after "//". Returns
	 * null only if nothing follows the AU line.
	 */
	public static StockholmAlignmentBlock constructFromScore(File f) throws FileNotFoundException
	{
		StockholmAlignmentBlock result = new StockholmAlignmentBlock();
		Scanner s = new Scanner(f);
		String line; String[] parts,interval;
		boolean targetReached = false;
		while(!targetReached && s.hasNextLine())
		{
			line = s.nextLine();
			if(line.contains("#=GF AU"))
				targetReached = true;
		}
		
		if(s.hasNextLine())
		{
			line = s.nextLine();
			targetReached=false;
			while(!targetReached && s.hasNextLine())
			{
				line = s.nextLine();
				if(line.isEmpty())
					targetReached = true;
			}
			targetReached = false;
			while(!targetReached && s.hasNextLine())	// read in the sources info
			{
				line = s.nextLine();
				if(line.isEmpty())
					targetReached = true;
				else
				{
					parts = line.split("\\s+");
					// split takes a regex, so an unescaped "." would match every character;
					// "12..40" yields {"12","40"}.
					interval = parts[3].split("\\.\\.");	// MUST escape the period
					Source source = new Source(parts[1]);
					// Keyed by species, so a second line for the same species replaces the first.
					result.sources.put(source.species, source);
					// Interval ends are parsed as int first, so values beyond the int range throw
					// NumberFormatException even though they are stored as BigInteger.
					result.intervals.put(source.species, new ImmutablePair<BigInteger,BigInteger>(
							BigInteger.valueOf(Integer.valueOf(interval[0])),
							BigInteger.valueOf(Integer.valueOf(interval[1]))));
					result.scores.put(source.species, BigDecimal.valueOf(Double.valueOf(parts[4])));
				}
			}
			targetReached = false;
			while(!targetReached && s.hasNextLine())		// move forward to the info about the scores
			{
				line = s.nextLine();
				if(line.equals("//"))
					targetReached = true;
			}
			// Both score lines must directly follow "//" and carry the value as their fourth
			// space-separated token; a missing line throws NoSuchElementException.
			result.pairScore = BigDecimal.valueOf(Double.valueOf(s.nextLine().split(" ")[3]));
			result.rnaScore = BigDecimal.valueOf(Double.valueOf(s.nextLine().split(" ")[3]));
			s.close();
			return result;
		}
		else
		{
			s.close();
			System.err.println(f.toString() + " malformat");
			return null;
		}
	}
	public boolean containsSpecies(String species)
	{
		return sources.containsKey(species);
	}
	
	/**
	 * Return the interval on the chromosome in question
	 * @param species the species name
	 * @return the alignment interval shifted by the start of the source's total span
	 */
	public Pair<BigInteger,BigInteger> getInterval(String species)
	{
		// Throws NullPointerException if the species is absent; callers should check
		// containsSpecies first.
		Pair<BigInteger,BigInteger> within = intervals.get(species);
		Pair<BigInteger,BigInteger> outside = sources.get(species).totalSpan;
		// Both ends are offset by the total span's start, e.g. within (10,40) and span start
		// 14302117 give (14302127,14302157).
		return new ImmutablePair<BigInteger,BigInteger>(
				within.getKey().add(outside.getKey()),
				within.getValue().add(outside.getKey()));
	}
	public String getChromosome(String species) { return sources.get(species).chr; }
	
	/**
	 * Checks whether the hg38 interval lies entirely within one of the
	 * individual spans of the given species.
	 * @param species the species name
	 * @return true if some individual span contains the whole interval
	 */
	public boolean motifInSingleBlock(String species)
	{
		if(!sources.keySet().contains(species))
			throw new IllegalArgumentException("species not in alignment");
		
		// Always uses the hg38 interval, whatever species is passed, and fails if hg38 is not in
		// the block.
		Pair<BigInteger,BigInteger> adjI = this.getInterval("hg38");
		
			for(Pair<BigInteger,BigInteger> subI: sources.get(species).indivSpans)
			{
				// Bounds are inclusive on both sides.
				if(adjI.getKey().compareTo(subI.getKey())>=0	// read start after subspan start
						&& adjI.getKey().compareTo(subI.getValue())<=0	// and before subspan end
						&& adjI.getValue().compareTo(subI.getKey())>=0	// AND read end after subspan start
						&& adjI.getValue().compareTo(subI.getValue())<=0)	// and before subspan end
					return true;
			}

		return false;
	}
	
	private static class Source {
		String species, chr;
		boolean strand;
		Pair<BigInteger,BigInteger> totalSpan;
		List<Pair<BigInteger,BigInteger>> indivSpans;		
		
		/**
		 * Construct a Source from a line like:
		 * danRer7:chr17:+:14302117-14302279:14302117-14302145;14302172-14302179;14302200-14302220;14302263-14302279
		 * 
		 * @param line
		 */
		public Source(String line) {
			String[] parts = line.split(":");
			this.species = parts[0];
			this.chr = parts[1];
			// Any strand other than "+" is taken as reverse.
			this.strand = parts[2].equals("+");
			String[] fullInterval = parts[3].split("-");
			this.totalSpan = new ImmutablePair<BigInteger,BigInteger>(
					BigInteger.valueOf(Integer.valueOf(fullInterval[0])),
					BigInteger.valueOf(Integer.valueOf(fullInterval[1])));
			// Sub-spans are separated by ";", each written "start-end".
			String[] allIntervals = parts[4].split(";");
			indivSpans = new ArrayList<Pair<BigInteger,BigInteger>>();
			for(int i=0; i<allIntervals.length; i++)
			{
				String[] interval = allIntervals[i].split("-");
				indivSpans.add(new ImmutablePair<BigInteger,BigInteger>(
						BigInteger.valueOf(Integer.valueOf(interval[0])),
						BigInteger.valueOf(Integer.valueOf(interval[1]))));
			}
		}
	}
}
