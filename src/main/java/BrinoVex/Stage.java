package BrinoVex;

/**
 * Declared by GameCanvas as stageData, which nothing reads or writes; it holds no members.
 */
public class Stage {
}

// End of file.
