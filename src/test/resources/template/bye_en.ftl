Bye ${name} === See you at ${site!"?"}, ${owner!"nobody"} === dropped
