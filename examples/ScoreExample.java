import java.io.File;

import util.StockholmAlignmentBlock;

/**
 * Reads a score file and, for each species named after it, tells where its motif lies.
 * Usage: java -cp "target/classes:target/dependency/*" examples/ScoreExample.java file species...
 */
public class ScoreExample
{
	public static void main(String[] args) throws Exception
	{
		// constructFromScore returns null for a malformed file, so exit with status 1 before
		// touching the block.
		StockholmAlignmentBlock block = StockholmAlignmentBlock.constructFromScore(new File(args[0]));
		if(block == null)
			System.exit(1);
		System.out.println("pair score: " + block.pairScore);
		System.out.println("RNA score: " + block.rnaScore);
		for(int i=1; i<args.length; i++)
		{
			String species = args[i];
			// motifInSingleBlock throws IllegalArgumentException for an absent species, so
			// membership is checked first.
			if(!block.containsSpecies(species))
				System.out.println(species + ": not in the block");
			else
				System.out.println(species + ": " + block.getChromosome(species) + " " + block.getInterval(species)
						+ ", hg38 motif in a single block: " + block.motifInSingleBlock(species));
		}
	}
}
