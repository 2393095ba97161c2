public class Actor {}
